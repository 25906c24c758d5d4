package quicktime.app.view;

import javax.swing.JComponent;

/**
 * Stand-in for QuickTime for Java's quicktime.app.view.QTJComponent: a component showing a movie.
 */
public interface QTJComponent {
	public JComponent asJComponent();
}
