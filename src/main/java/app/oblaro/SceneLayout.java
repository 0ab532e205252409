/*
 * Base for a scene built from an XML file. loadXml passes each child element to parseElement,
 * which turns sprite, animation, button and text tags into layers keyed by name and threads a
 * counter for default draw order. It then sorts the layers, calls onReset and marks the scene
 * started. Each update advances every layer, queues button clicks and replays them, together with
 * touches queued by handleInput, through onInput before onUpdate runs. The elements map and
 * sortedElements must be rebuilt together, since drawing, updating and index lookups use only the
 * array.
 */
package app.oblaro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

import app.oblaro.GameView.QueuedEvent;
import app.pelrovio.GameController;

/**
 * Holds named layers in a TreeMap and keeps a copy sorted by getDrawOrder for drawing. Up to six
 * derived input events per frame are queued and replayed through onInput.
 */
public abstract class SceneLayout {
	public abstract void onDraw(Canvas canvas);

	public abstract boolean onInput(QueuedEvent ev);

	public abstract void onStart();

	protected TreeMap<String, SpriteLayer> elements = null;
	// draw order //
	protected SpriteLayer[] sortedElements = null;
	/**
	 * Set to true only at the end of loadXml and back to false by destroy. addElement does not
	 * change it.
	 */
	protected boolean started = false;
	// input events queue //
	private QueuedEvent[] inputs = new QueuedEvent[] { new QueuedEvent(), new QueuedEvent(), new QueuedEvent(), new QueuedEvent(), new QueuedEvent(), new QueuedEvent() };
	// # of enqueued input events //
	private int inputCount = 0;
	public boolean active = true;

	/**
	 * Sorts ascending by getDrawOrder, so lower values draw first. Arrays.sort on objects is
	 * stable, so equal values keep the TreeMap's name order.
	 */
	private static class ZOrderComparator implements Comparator<SpriteLayer> {
		@Override
		public int compare(SpriteLayer k1, SpriteLayer k2) {
			if (k1.getDrawOrder() < k2.getDrawOrder()) {
				return -1;
			}
			if (k1.getDrawOrder() == k2.getDrawOrder()) {
				return 0;
			}
			return 1;
		}
	}

	private static ZOrderComparator zComparator = new ZOrderComparator();

	/**
	 * Every layer is reset before the map is cleared. Entries for this scene are then cancelled
	 * through GameController.taskQueue.
	 */
	public void destroy() {
		// Layers are reset through the array, so a map entry that rebuildOrder has not copied yet
		// is cleared without a reset.
		for (int i = 0; i < sortedElements.length; i++) {
			sortedElements[i].reset();
		}
		elements.clear();
		sortedElements = new SpriteLayer[0];
		GameController.taskQueue.cancel(this);
		started = false;
	}

	public SceneLayout() {
		elements = new TreeMap<String, SpriteLayer>();
		sortedElements = new SpriteLayer[0];
	}

	/**
	 * Positions count in draw order, not in the order layers were added.
	 */
	public SpriteLayer getElementAt(int position) {
		if (position < 0 || position >= sortedElements.length) {
			return null;
		}
		return sortedElements[position];
	}

	public abstract void onReset();

	public SpriteLayer[] getSortedElements() {
		return sortedElements;
	}

	/**
	 * The data a save stores for this scene; scenes that save nothing give a new empty Object.
	 */
	public Object getSceneData() {
		return new Object();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Only TouchSprite layers are changed. Other layers keep their current touch state.
	 */
	public void setTouchEnabled(boolean flag) {
		for (int i = 0; i < sortedElements.length; i++) {
			if (sortedElements[i] instanceof TouchSprite) {
				TouchSprite ts = (TouchSprite) sortedElements[i];
				ts.setTouchEnabled(flag);
			}
		}

	}

	private void clearInputs() {
		inputCount = 0;
	}

	/**
	 * Once six events are queued, further ones are dropped until processInputs empties the queue.
	 * flags holds the layer's index in sortedElements.
	 */
	private void recordInput(int eventType, int inputId) {
		if (inputCount > inputs.length - 1) {
			return;
		}
		inputs[inputCount].flags = inputId;
		inputs[inputCount].type = eventType;
		++inputCount;
	}

	/**
	 * A new array is built each time, so an array obtained earlier from getSortedElements no
	 * longer tracks the scene. Entries are copied in ascending name order before the sort.
	 */
	private void rebuildOrder() {
		// rebuild plain array //
		sortedElements = new SpriteLayer[elements.size()];
		if (elements.size() > 0) {
			int index = 0;
			for (Map.Entry<String, SpriteLayer> e : elements.entrySet()) {
				sortedElements[index] = e.getValue();
				++index;
			}
		}
		Arrays.sort(sortedElements, zComparator);
	}

	/**
	 * Only type 4 events reach the layers. Each TouchSprite that accepts the touch queues a type 9
	 * entry with its draw index, which is replayed on the next update. The original event still
	 * goes to onInput whether or not any layer took it.
	 */
	public boolean handleInput(QueuedEvent ev) {
		// touch events are offered to every touchable element first //
		if (ev.type == 4 && elements.size() > 0) {

			for (int i = 0; i < sortedElements.length; i++) {
				SpriteLayer layer = sortedElements[i];
				if (layer instanceof TouchSprite) {

					if (ev.type == 4) {
						if (((TouchSprite) layer).handleTouch(ev)) {
							recordInput(9, i);
						}
					}
				}
			}
		}
		return onInput(ev);
	}

	/**
	 * Layers update first, so clicks registered during their update are seen in the same frame.
	 * Each TextLabel with a pending click queues a type 8 entry. When the map is empty, the replay
	 * is skipped and queued events wait.
	 */
	public void update(float delta) {
		for (int i = 0; i < sortedElements.length; i++) {
			sortedElements[i].update(delta);
		}
		if (elements.size() > 0) {
			for (int i = 0; i < sortedElements.length; i++) {
				SpriteLayer layer = sortedElements[i];
				if (layer instanceof TextLabel) {
					if (((TextLabel) layer).consumeClick()) {
						recordInput(8, i);
					}
				}
			}
			processInputs();
		}
		onUpdate(delta);
	}

	public abstract void onUpdate(float delta);

	public void onEvent(Object ev) {
	}

	/**
	 * Null, empty or unparseable text returns the fallback, so "12" gives 12 and "abc" gives val.
	 */
	private int parseIntOr(String string, int val) {
		try {
			if (string != null && string.length() != 0) {
				val = Integer.parseInt(string);
			}
		} catch (Exception e) {
		}
		return val;
	}

	/**
	 * Parses base 16, so "FF112233" gives 0xFF112233. A leading "#" or "0x" fails the parse and
	 * returns the fallback. Long.MAX_VALUE is what parseElement treats as no color.
	 */
	private long parseLongOr(String string, long val) {
		try {
			if (string != null && string.length() != 0) {
				val = Long.parseLong(string, 16);
			}
		} catch (Exception e) {
		}
		return val;
	}

	/**
	 * parseElement uses -1.0F here to mean no size given.
	 */
	private float parseFloatOr(String string, float val) {
		try {
			if (string != null && string.length() != 0) {
				val = Float.parseFloat(string);
			}
		} catch (Exception e) {
		}
		return val;
	}

	/**
	 * Replays queued events in the order they were recorded and then empties the queue.
	 */
	public void processInputs() {
		for (int i = 0; i < inputCount; i++) {
			onInput(inputs[i]);
		}
		clearInputs();
	}

	public void setElementsEnabled(boolean flag) {
		for (int i = 0; i < sortedElements.length; i++) {
			sortedElements[i].setEnabled(flag);
		}
	}

	/**
	 * Returns the counter after this element. An element without an order attribute takes the
	 * counter as its draw order and raises it by one. For example, two unordered elements get 0
	 * and 1, and one with order 5 leaves the counter unchanged. Unknown tags and elements with an
	 * empty name add nothing.
	 */
	public int parseElement(Element element, int elementCount) throws XmlPullParserException {
		SpriteLayer elem = null;
		if (element.getTagName().equals("sprite") || element.getTagName().equals("animation") || element.getTagName().equals("button") || element.getTagName().equals("text")) {
			String elementName = element.getAttribute("name");
			String textureName = element.getAttribute("path");

			// Only the exact text "true" makes the layer opaque.
			boolean opaque = element.getAttribute("opaque").equals("true");
			int order = parseIntOr(element.getAttribute("order"), -1);
			String caption = element.getAttribute("caption");
			String textAlign = element.getAttribute("text_align");

			// -1 marks a missing frame attribute. Both counts must be present before the
			// frame-based constructors are used.
			int frames_per_line = -1, frames_total = -1;
			int offset_x = 0, offset_y = 0;
			if (elementName.length() > 0) {

				int pos_x = parseIntOr(element.getAttribute("x"), -1);
				int pos_y = parseIntOr(element.getAttribute("y"), -1);
				int width = parseIntOr(element.getAttribute("w"), -1);
				int height = parseIntOr(element.getAttribute("h"), -1);

				int position_x = parseIntOr(element.getAttribute("pos_x"), 0);
				int position_y = parseIntOr(element.getAttribute("pos_y"), 0);

				if (element.hasAttribute("frames_per_line")) {
					frames_per_line = parseIntOr(element.getAttribute("frames_per_line"), -1);
				}
				if (element.hasAttribute("frames_total")) {
					frames_total = parseIntOr(element.getAttribute("frames_total"), -1);
				}
				float text_size = parseFloatOr(element.getAttribute("size"), -1.0F);

				long text_color = parseLongOr(element.getAttribute("color"), Long.MAX_VALUE);
				String font_name = element.getAttribute("font");
				// A button needs a non-empty path. Without frame counts it is treated as a single
				// 1 by 1 frame.
				if (element.getTagName().equals("button") && textureName.length() > 0) {

					if (frames_per_line != -1 && frames_total != -1) {
						elem = new TextLabel(elementName, textureName, frames_per_line, frames_total, caption);
					} else {
						elem = new TextLabel(elementName, textureName, 1, 1, caption);
					}
					offset_x = parseIntOr(element.getAttribute("offset_x"), 0);
					offset_y = parseIntOr(element.getAttribute("offset_y"), 0);

					// The cast keeps the low 32 bits, so a parsed ARGB value becomes the int
					// color.
					if (text_color != Long.MAX_VALUE) {
						((TextLabel) elem).setColor((int) text_color);
					}

					if (text_size != -1.0F) {
						((TextLabel) elem).setTextSize(text_size);
					}
					((TextLabel) elem).setOffset(offset_x, offset_y);
					((TextLabel) elem).setFontAsset(font_name);
				}

				// Text layers are built even with no path. The color is split into four channels
				// scaled to 0..1, so an alpha of 255 gives 1.0.
				if (element.getTagName().equals("text")) {

					elem = new TextSprite(elementName, caption);

					if (text_color != Long.MAX_VALUE) {
						int col = (int) text_color;
						((TextSprite) elem).setColor(Color.alpha(col) / 255.0F, Color.red(col) / 255.0F, Color.green(col) / 255.0F, Color.blue(col) / 255.0F);
					}
					if (text_size != -1.0F) {
						((TextSprite) elem).setTextSize(text_size);
					}
					((TextSprite) elem).loadTypeface(font_name);
				}

				// An animation is created only when both frame counts are given. A sprite without
				// them uses the x, y, w, h region when all four are present, and otherwise the
				// whole texture.
				if ((element.getTagName().equals("animation") || element.getTagName().equals("sprite")) && textureName.length() > 0) {

					if (frames_per_line != -1 && frames_total != -1) {
						if (element.getTagName().equals("animation")) {
							elem = new AnimatedSprite(elementName, textureName, frames_per_line, frames_total, opaque, false);
						}
						if (element.getTagName().equals("sprite")) {
							elem = new Sprite(elementName, textureName, frames_per_line, frames_total, opaque, false);
						}
					} else {
						if (element.getTagName().equals("sprite")) {
							if (pos_x != -1 && pos_y != -1 && width != -1 && height != -1) {
								elem = new Sprite(elementName, textureName, pos_x, pos_y, width, height, opaque);
							} else {
								elem = new Sprite(elementName, textureName, opaque);
							}
						}
					}
				}

				// A tag whose conditions matched no constructor, such as a button without a path,
				// leaves elem null and stores nothing.
				if (elem != null) {
					if (textAlign.length() > 0) {
						if (textAlign.equals("LEFT")) {
							elem.getPaint().setTextAlign(Paint.Align.LEFT);
						}
						if (textAlign.equals("CENTER")) {
							elem.getPaint().setTextAlign(Paint.Align.CENTER);
						}
						if (textAlign.equals("RIGHT")) {
							elem.getPaint().setTextAlign(Paint.Align.RIGHT);
						}
					}

					elem.setPosition(position_x, position_y);
					// An explicit order of -1 counts the same as a missing one and takes the
					// counter.
					if (Float.compare(order, -1.0F) != 0) {
						elem.setDrawOrder(order);
					} else {
						elem.setDrawOrder(elementCount);
						++elementCount;
					}
					// The matching index in MODE_NAMES becomes the blend mode, and an unknown name
					// gives 16. An empty attribute leaves the layer's blend mode as it is.
					String mode = element.getAttribute("xref");
					if (mode.length() > 0) {
						int i;
						for (i = 0; i < SpriteLayer.MODE_NAMES.length; i++) {
							if (mode.equals(SpriteLayer.MODE_NAMES[i])) {
								break;
							}
						}

						if (i == SpriteLayer.MODE_NAMES.length) {
							i = -1;
						}
						elem.setBlendMode(i != -1 ? i : 16);
					}
					if (elements.get(elementName) != null) {
						System.out.println("Element " + elementName + " already exist! Replacing.");
					}
					// A later element with the same name replaces the earlier one in the map.
					elements.put(elementName, elem);
				}
			}
		}
		return elementCount;
	}

	/**
	 * Existing layers are not cleared, so loading a second file merges into the map by name. Only
	 * Element children are parsed, so text and comment nodes do not advance the counter. An
	 * interrupted sleep is ignored.
	 */
	public void loadXml(String path) throws XmlPullParserException {
		Element root = GameController.resources.loadXml(path).getDocumentElement();
		int elementCounter = 0;
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element) {
				elementCounter = parseElement((Element) nl.item(i), elementCounter);
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			}
		}
		// Sorting must come before onReset, so that onReset sees the final layers through the
		// array.
		rebuildOrder();
		onReset();
		started = true;
		GameController.collectGarbage();
	}

	/**
	 * Layers paint in array order, so a higher draw order paints over a lower one. Null slots are
	 * skipped.
	 */
	protected void draw(Canvas g) {
		if (g == null) {
			return;
		}
		if (sortedElements == null) {
			return;
		}
		for (int i = 0; i < sortedElements.length; i++) {
			if (sortedElements[i] != null) {
				sortedElements[i].draw(g);
			}
		}
	}

	// by name //
	public boolean hasPrefixAt(int elementNo, String subString) {
		SpriteLayer elem = getElementAt(elementNo);
		if (elem == null) {
			return false; // element does not exist
		}
		return elem.getName().startsWith(subString);
	}

	public boolean elementNameEquals(int elementNo, String subString) {
		SpriteLayer elem = getElementAt(elementNo);
		if (elem == null) {
			return false; // element does not exist
		}
		return elem.getName().equals(subString);
	}

	/**
	 * Sprites without a name are ignored. A draw order of -1 becomes the last layer's value plus 1,
	 * so the sprite draws on top. In an empty scene it stays -1.
	 */
	public void addElement(SpriteLayer sprite) {
		if (sprite.getName() == null || sprite.getName().equals("")) {
			return;
		}
		if (elements.get(sprite.getName()) != null) {
			System.out.println("Element " + sprite.getName() + " already exist! Replacing.");
		}
		if (sprite.getDrawOrder() == -1.0F) {
			if (sortedElements.length > 0) {
				sprite.setDrawOrder(sortedElements[sortedElements.length - 1].getDrawOrder() + 1.0F);
			}
		}
		// The map entry and a full copy and sort happen on every call, so adding many layers this
		// way costs one sort each.
		elements.put(sprite.getName(), sprite);
		rebuildOrder();
	}

	/**
	 * A missing name is logged and returns null. Callers must check the result.
	 */
	public SpriteLayer getElement(String elementName) {
		SpriteLayer result = elements.get(elementName);
		if (result == null) {
			GameController.logMessage("Element '" + elementName + "' not found!");
		}
		return result;
	}
}
