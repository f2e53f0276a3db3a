/*
 * Filters directory listings down to names that end in .xml; the directory argument plays no part.
 */
import java.io.File;
import java.io.FilenameFilter;

public class XmlFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// Case-insensitive, and only ".xml".
		return name.toLowerCase().endsWith(".xml");
	}

}
