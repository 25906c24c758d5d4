package quicktime.app.view;

import quicktime.std.image.GraphicsImporter;

/**
 * Stand-in for QuickTime for Java's quicktime.app.view.GraphicsImporterDrawer: draws the picture of
 * a GraphicsImporter.
 */
public class GraphicsImporterDrawer {
	GraphicsImporter importer;

	public GraphicsImporterDrawer(GraphicsImporter importer) {
		this.importer = importer;
	}
}
