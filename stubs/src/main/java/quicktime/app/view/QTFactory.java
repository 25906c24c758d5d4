package quicktime.app.view;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Stand-in for QuickTime for Java's quicktime.app.view.QTFactory: makes the component that shows a
 * movie. The movies of this stand-in are sounds, so the component paints nothing but its
 * background.
 */
public class QTFactory {
	public static QTJComponent makeQTJComponent(final MoviePlayer player) {
		return new MovieComponent(player);
	}

	static class MovieComponent extends JComponent implements QTJComponent {
		MoviePlayer player;

		MovieComponent(MoviePlayer player) {
			this.player = player;
		}

		public JComponent asJComponent() {
			return this;
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}
