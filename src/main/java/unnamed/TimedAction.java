/*
 * A frame animation for targetView, with type minus 20 indexing its frame tables. init sets
 * frameDuration, which the timed constructor then needs: repeatCount = totalTime / frameDuration,
 * so 60 over 12 gives 5.
 */
package unnamed;

public class TimedAction extends AnimationBase {
	public TimedAction(final byte type) {
		super(type, (byte) (-1));
		init();
	}

	public TimedAction(final byte type, final byte action, final int totalTime) {
		super(type, action);
		init();
		repeatCount = (byte) (totalTime / frameDuration);
	}

	public void init() {
		repeatCount = 1;
		frameDuration = (short) GameAssets.targetView.frameCounts[type - 20];
		GameAssets.targetView.frameCursor = 0;
	}

	@Override
	public void render(final int x, final int y) {
		GameAssets.targetView.drawFrame(BaseCanvas.currentGraphics, (byte) (type - 20), (byte) 1, x, y - offset);
	}
}
