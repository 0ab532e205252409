/*
 * Runs delayed callbacks driven by update. Each task counts its delay down by the frame delta,
 * fires once when it reaches zero and is removed later in the same update. schedule creates the
 * tasks, adding a Runnable with an owner to a list ordered oldest first. cancel removes tasks by
 * owner, or by scene name resolved through GameController.scenes. A named task looks up its scene
 * and method only when it fires.
 */
package app.oblaro;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import app.pelrovio.GameController;

@SuppressWarnings("rawtypes")
public class TaskQueue {
	private List<Task> tasks = null;

	public TaskQueue() {
		tasks = new LinkedList<Task>();
	}

	private abstract class Task {
		/**
		 * 0 means the task has finished. The small non-zero default keeps a task with no delay
		 * pending until its first tick.
		 */
		public float timeLeft = 0.0001F;

		/**
		 * Returns true only on the tick that fires. Afterwards timeLeft stays 0, so later ticks do
		 * nothing. For example, 0.5 with delta 0.3 leaves 0.2, and the next 0.3 drops it below
		 * zero, clamps it to 0 and fires.
		 */
		public boolean tick(float delta) {
			if (timeLeft == 0f) {
				return false;
			}
			timeLeft -= delta;
			if (timeLeft <= 0.0f) {
				timeLeft = 0.0F;
				fire();
				return true;
			}
			return false;
		}

		public abstract void fire();
	}
		

	@SuppressWarnings("unused")
	private class ReflectMethodTask extends Task {
		public Object target;
		public Method method;
		public Object[] args;

		protected ReflectMethodTask() {
		}

		/**
		 * Failures are logged rather than thrown, so one failing task does not stop update from
		 * ticking the rest.
		 */
		@Override
		public void fire() {
			try {
				method.invoke(target, args);
			} catch (IllegalArgumentException e) {
				System.out.println("Object " + target + " - method (" + method + "): IllegalArgumentException");
				GameController.logError(e);
			} catch (IllegalAccessException e) {
				System.out.println("Object " + target + " - method (" + method + "): IllegalAccessException");
				GameController.logError(e);
			} catch (InvocationTargetException e) {
				System.out.println("Object " + target + " - method (" + method + "): InvocationTargetException");
				GameController.logError(e);
			}
		}

	}

	public void clear() {
		tasks.clear();
	}

	/**
	 * A String is resolved through scenes.getScene, and nothing happens if that gives null.
	 * Every matching task is removed, and the scan restarts after each removal. Method tasks match
	 * by resolved object identity, named tasks by the same String reference, callbacks by identity
	 * with who.
	 */
	public void cancel(Object who) {
		Object o = who;
		if (who instanceof String) {
			o = GameController.scenes.getScene((String) who);
		}
		if (o == null) {
			return;
		}
		boolean flag;
		// Each removal shifts later tasks down, so the scan restarts from the head to avoid
		// skipping the task that moved into the freed slot.
		do {
			flag = true;
			int k = 0;
			for (;;) {

				if (k >= tasks.size()) {
					break;
				}
				if (tasks.get(k) instanceof ReflectMethodTask) {
					ReflectMethodTask t1 = (ReflectMethodTask) tasks.get(k);
					if (t1.target == o) {
						flag = false;
						tasks.remove(tasks.get(k));
						break;
					}
				} else if (tasks.get(k) instanceof NamedMethodTask) {
					NamedMethodTask t1 = (NamedMethodTask) tasks.get(k);
					if (who instanceof String && t1.objectName == who) {
						tasks.remove(tasks.get(k));
						flag = false;
						break;
					}
				} else if (tasks.get(k) instanceof CallbackTask) {
					CallbackTask t1 = (CallbackTask) tasks.get(k);
					if (t1.owner == who) {
						tasks.remove(tasks.get(k));
						flag = false;
						break;
					}
				}
				k++;
			}
		} while (!flag);
	}

	/**
	 * All tasks tick before any is removed. A task appended during ticking is also ticked in this
	 * pass, because the loop reads the size each time.
	 */
	public void update(float delta) {

		if (tasks.size() == 0) {
			return;
		}
		for (int j = 0; j < tasks.size(); j++) {
			tasks.get(j).tick(delta);
		}
		boolean flag;
		do {
			flag = true;
			int k = 0;
			for (; k < tasks.size(); k++) {
				if (tasks.get(k).timeLeft == 0.0F) {
					tasks.remove(tasks.get(k));
					flag = false;
					break;
				}
			}

		} while (!flag);
	}
	
	private class NamedMethodTask extends Task {
		public Object[] args;
		public String objectName;
		public String methodName;

		protected NamedMethodTask() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void fire() {
			// The scene is resolved when the task fires, so a scene that is missing at that moment
			// only logs a message.
			SceneLayout layer = GameController.scenes.getScene(objectName);
			if (layer == null) {
				System.out.println("Object " + objectName + "=null - method (" + methodName + "): no such object in LevelManager");
				return;
			}
			Method m = null;
			Class types[] = null;

			if (args != null) {
				if (args.length > 0) {
					types = new Class[args.length];
				}
				for (int i = 0; i < args.length; i++) {
					// Wrapper classes are mapped to primitive types, so args of 3 and 1.5f look up
					// a method taking int and float. Null args look up a method with no
					// parameters.
					Class c = args[i].getClass();
					if (c == Integer.class) {
						c = Integer.TYPE;
					} else if (c == Float.class) {
						c = Float.TYPE;
					} else if (c == Boolean.class) {
						c = Boolean.TYPE;
					} else if (c == Double.class) {
						c = Double.TYPE;
					} else if (c == Short.class) {
						c = Short.TYPE;
					} else if (c == Long.class) {
						c = Long.TYPE;
					} else if (c == Byte.class) {
						c = Byte.TYPE;
					} else if (c == Character.class) {
						c = Character.TYPE;
					}
					types[i] = c;
				}
			}
			
			try {
				// Only methods declared on the scene's own runtime class are found, not ones
				// inherited from a superclass.
				m = layer.getClass().getDeclaredMethod(methodName, types);
			} catch (SecurityException e) {
				System.out.println("Object " + layer + " - method (" + methodName + "): SecurityException");
				return;
			} catch (NoSuchMethodException e) {
				System.out.println("Object " + layer + " has no such method (" + methodName + "@" + args.length + ")");
				return;
			} catch (Exception e){
				System.out.println("Object " + layer + " (" + methodName + "@" + args.length + ") Exception: " + e.getMessage());
				return;
			}
			
			try {
				m.invoke(layer, args);
			} catch (IllegalArgumentException e) {
				System.out.println("Object " + layer + " - method (" + m + "): IllegalArgumentException");
				GameController.logError(e);
			} catch (IllegalAccessException e) {
				System.out.println("Object " + layer + " - method (" + m + "): IllegalAccessException");
				GameController.logError(e);
			} catch (InvocationTargetException e) {
				System.out.println("Object " + layer + " - method (" + m + "): InvocationTargetException");
				GameController.logError(e);
			}
		}
	}

	private class CallbackTask extends Task {
		public Runnable callback = null;
		public Object owner = null;

		public CallbackTask(Object who, Runnable call, float delay) {
			// With a null owner, the task keeps its default delay and no callback. It is removed
			// on the next update without running anything.
			if (call == null || who == null) {
				return;
			}
			owner = who;
			timeLeft = delay;
			callback = call;
		}

		@Override
		public void fire() {
			// Clearing the reference after the run keeps a second fire from running the callback
			// again.
			if (callback != null) {
				callback.run();
				callback = null;
			}
		}

	}

	/**
	 * A zero delay becomes 0.0001, because 0 would mean the task has finished, so the task fires
	 * on the next update. A negative delay also fires then. A null callback is refused with false.
	 * At 30 tasks, the oldest is dropped before adding, so this call never grows the list past 30.
	 */
	public boolean schedule(Object owner, Runnable call, float delay) {
		if (delay == 0.0F) {
			delay = 0.0001F;
		}
		if (call == null) {
			return false;
		}
		if (tasks.size() >= 30) {
			tasks.remove(0);
		}

		tasks.add(new CallbackTask(owner, call, delay));
		return true;

	}

}
