/*
 * Resolves a class's Javadoc page as root/solvelor/SimpleName.html, taking the root from the
 * solvelor.javadoc system property or target/reports/apidocs, and opens that page in the desktop
 * browser.
 */
package solvelor;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Opens the Javadoc page of a Solvelor class.
 */
final class ApiHelpLoader {

	private ApiHelpLoader() {
	}

	static void BrowseClassJavaDoc(Class<?> c) {
		String root = System.getProperty("solvelor.javadoc", "target/reports/apidocs");
		File page = new File(root, "solvelor" + File.separator + c.getSimpleName() + ".html");
		// Without desktop browse support, for example on a headless JVM, the path is only logged.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Solvelor.getLogger().info("Javadoc for " + c.getName() + ": " + page.getAbsolutePath());
			return;
		}
		try {
			Desktop.getDesktop().browse(page.getAbsoluteFile().toURI());
		} catch (IOException e) {
			throw new SolvelorException("Unable to open Javadoc at " + page.getAbsolutePath(), e);
		}
	}
}
