import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Builds .xls inputs for the tests: one sheet, a row per array, a String or a number per cell, no
 * cell for null.
 */
class Xls {
	static HSSFWorkbook book(Object[][] rows) {
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet();
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = wb.getSheetAt(0).createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] instanceof String)
					row.createCell(c).setCellValue((String) rows[r][c]);
				else if (rows[r][c] != null)
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
			}
		}
		return wb;
	}

	static void save(HSSFWorkbook wb, File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		}
	}

	static void write(File f, Object[][] rows) throws Exception {
		save(book(rows), f);
	}
}
