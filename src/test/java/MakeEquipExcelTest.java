/*
 * Checks MakeEquipExcel against two workbooks in a temporary folder. makeWhite and then makeGreen
 * fill stat columns for the equipment rows of PropBaseVo.xls and append prefixed quality variants
 * of those rows to AutoQualityPropBaseVo.xls. Both calls read from srcPath, so it is set first. In
 * each sheet, rows 0 to 3 are headers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MakeEquipExcelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * HSSFWorkbook reads the whole stream in its constructor, so the sheet stays usable after the
	 * try block closes the file.
	 */
	private HSSFSheet sheet(String name) throws Exception {
		try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), name))) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	private static double cell(HSSFRow row, int col) {
		return row.getCell(col).getNumericCellValue();
	}

	@Test
	public void fillsStatsThenWritesQualityVariants() throws Exception {
		// The same one-cell row fills all four header rows, so data starts at row 4.
		Object[] head = { "id" };
		// id, name, -, blue, level, type, subtype, job, -, nine stats from column 9
		Xls.write(new File(tmp.getRoot(), "PropBaseVo.xls"), new Object[][] { head, head, head, head,
				{ 100, "盔", null, 1, 20, 1, PropSubTypeEnum.EQUIP_HEAD, 0, null, 40 },
				{ 101, "剑", null, 1, 10, 1, PropSubTypeEnum.EQUIP_MAIN, 2 },
				{ 102, "药", null, 0, 10, 0, 0, 0 } });
		// The output workbook starts with headers only, so the variants begin at row 4.
		Xls.write(new File(tmp.getRoot(), "AutoQualityPropBaseVo.xls"), new Object[][] { head, head, head, head });

		MakeEquipExcel.srcPath = tmp.getRoot().getPath();
		new MakeEquipExcel().makeWhite();
		new MakeEquipExcel().makeGreen();

		HSSFSheet props = sheet("PropBaseVo.xls");
		// The level-20 helmet gets 300 in column 21 and the level-10 sword gets 150. The potion
		// row, of type 0, gets no cell there at all.
		assertEquals(15, cell(props.getRow(4), 12), 0);
		assertEquals(0, cell(props.getRow(4), 10), 0);
		assertEquals(300, cell(props.getRow(4), 21), 0);
		assertEquals(16, cell(props.getRow(5), 10), 0);
		assertEquals(150, cell(props.getRow(5), 21), 0);
		assertNull(props.getRow(6).getCell(21));

		HSSFSheet out = sheet("AutoQualityPropBaseVo.xls");
		// The helmet yields seven variants and the sword five. Each is named prefix plus source
		// name, in source-row order.
		String[] names = { "祝福的盔", "快速的盔", "敏捷的盔", "坚固的盔", "狂战的盔", "神射的盔", "先知的盔", "祝福的剑", "快速的剑",
				"敏捷的剑", "力量的剑", "先知的剑" };
		// The array spans rows 4 through getLastRowNum, for example 15 - 3 = 12 names.
		String[] got = new String[out.getLastRowNum() - 3];
		for (int r = 4; r <= out.getLastRowNum(); r++)
			got[r - 4] = out.getRow(r).getCell(2).getStringCellValue();
		assertArrayEquals(names, got);
		// first variant: id from outRow + 1000, source id, stats at 15% plus the bonus, quality 1
		double[] first = { 1005, 100, 0, 6 + 22, 0, 0, 2, 0, 0, 0, 0, 0, 1 };
		// Column 2 holds the name string, so the loop skips it.
		for (int c = 0; c < first.length; c++)
			if (c != 2)
				assertEquals("column " + c, first[c], cell(out.getRow(4), c), 0);
		assertEquals(2 + 18, cell(out.getRow(7), 6), 0); // 坚固的: stat 3 at 15% plus bonus
		assertEquals(12 + 30, cell(out.getRow(8), 3), 0); // 狂战的: stats at 30%
		assertEquals(2, cell(out.getRow(8), 12), 0);
		assertEquals(2 + 11, cell(out.getRow(14), 4), 0); // 力量的: stat 1 at 15% plus bonus
	}

	@Test
	public void makeWhiteFailsOnAnEquipmentRowWithoutName() throws Exception {
		Object[] head = { "id" };
		Xls.write(new File(tmp.getRoot(), "PropBaseVo.xls"), new Object[][] { head, head, head, head,
				{ 100, null, null, 0, 20, 1, PropSubTypeEnum.EQUIP_HEAD } });
		MakeEquipExcel.srcPath = tmp.getRoot().getPath();
		// An equipment row with no name makes makeWhite throw.
		assertThrows(RuntimeException.class, () -> new MakeEquipExcel().makeWhite());
	}
}
