/*
 * Runnable with an empty constructor whose run method does nothing.
 */
package app.pelrovio;

class MenuTask implements Runnable {
    MenuTask() {
    }

    @Override
    public void run() {
    }
}
