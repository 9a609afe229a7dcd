/*
 * Wraps a MoreGamesList sized 128 by 149, matching GameCanvas's fixed size, and forwards each call
 * to it. show passes the width 128, readByte maps to byteAt, and paintTo maps to paint.
 */
package unnamed;

public final class GameScreen {
	private MoreGamesList list;

	public GameScreen() {
		this.list = new MoreGamesList(128, 149);
	}

	public final void show() {
		this.list.show(128);
	}

	public final void showMessage(String message) {
		this.list.showMessage(message);
	}

	public final void flush() {
		this.list.flush();
	}

	public final boolean isActive() {
		return this.list.isActive();
	}

	public final void paintTo(Painter painter) {
		this.list.paint(painter);
	}

	public final void setItems(Object[] items) {
		this.list.setItems(items);
	}

	public final byte readByte(int index) {
		return this.list.byteAt(index);
	}

	public final void loadData(byte[] data) {
		this.list.loadData(data);
	}

	public final boolean hasFocus() {
		return this.list.hasFocus();
	}

	public final void pressKey(int key) {
		this.list.pressKey(key);
	}
}
