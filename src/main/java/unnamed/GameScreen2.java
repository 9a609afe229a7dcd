package unnamed;

public class GameScreen2 {
	private GameCanvas2 canvas;

	public GameScreen2() {
		this.canvas = new GameCanvas2(128, 149);
	}

	public final void show() {
		this.canvas.show(128);
	}

	public final void showMessage(String message) {
		this.canvas.showMessage(message);
	}

	public final void flush() {
		this.canvas.flush();
	}

	public final boolean isActive() {
		return this.canvas.isActive();
	}

	public final void paintTo(Painter painter) {
		this.canvas.paint(painter);
	}

	public final void setItems(Object[] items) {
		this.canvas.setItems(items);
	}

	public final byte readByte(int index) {
		return this.canvas.byteAt(index);
	}

	public final void loadData(byte[] data) {
		this.canvas.loadData(data);
	}

	public final boolean hasFocus() {
		return this.canvas.hasFocus();
	}

	public final void pressKey(int key) {
		this.canvas.pressKey(key);
	}
}
