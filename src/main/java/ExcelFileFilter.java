/*
 * Accepts files whose name ends in .xls, in any letter case.
 */
import java.io.File;
import java.io.FileFilter;

public class ExcelFileFilter implements FileFilter {

	@Override
	public boolean accept(File arg0) {
		return arg0.getName().toLowerCase().endsWith(".xls");
	}

}
