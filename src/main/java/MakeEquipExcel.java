/*
 * Fills in base equipment stats in PropBaseVo.xls, then derives named quality variants from it
 * into AutoQualityPropBaseVo.xls, both under srcPath. makeWhite rewrites attack, defence and
 * column 21 of the source sheet in place. makeGreen reads that same file, scales columns 9 to 17
 * into stat arrays and appends variant rows to the output sheet through addRow. addRow relies on
 * the sheetOut and outRow fields that makeGreen sets before its loop, and main runs makeWhite
 * first so makeGreen sees the values it just wrote.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row;

public class MakeEquipExcel {
    /**
     * Directory holding both workbooks; it must be set before either make method runs, since both
     * build their paths from it.
     */
    public static String srcPath;
    /**
     * Zero-based index of the next output row addRow writes; makeGreen resets it to 4 before its
     * loop.
     */
    private int outRow;

    /**
     * First sheet of the output workbook; makeGreen sets it and addRow writes into it.
     */
    private HSSFSheet sheetOut;
    /**
     * First of the nine stat columns (9 to 17); makeWhite writes attack at 10 and defence at 12,
     * which makeGreen reads back as stat indices 1 and 3.
     */
    private int propStart = 9;

    public void makeWhite() {
        try {
            File f = new File(srcPath + "/PropBaseVo.xls");

            FileInputStream fis = new FileInputStream(f);
            POIFSFileSystem fs = new POIFSFileSystem(fis); // 解析xls格式

            HSSFWorkbook wb = new HSSFWorkbook(fs); // 解析xls

            // The workbook is already loaded into memory here, so the stream can close before the
            // same file is reopened for writing.
            fis.close();

            HSSFSheet sheet = wb.getSheetAt(0);
            Iterator<Row> rows = sheet.rowIterator();// 行
            // The first four rows the iterator returns are headers; a sheet with fewer rows makes
            // next throw, which is rethrown as a RuntimeException.
            rows.next();
            rows.next();
            rows.next();
            rows.next();
            HSSFRow row;
            while (rows.hasNext()) {
                row = (HSSFRow) rows.next(); // 取得一行
                HSSFCell IDCell = row.getCell(0);
                HSSFCell nameCell = row.getCell(1);

                HSSFCell levelCell = row.getCell(4);
                HSSFCell typeCell = row.getCell(5);
                HSSFCell subTypeCell = row.getCell(6);
                // Rows with no type or a type of 0 are left untouched and keep their existing stat
                // cells.
                if (typeCell == null || typeCell.getNumericCellValue() == 0)
                    continue;

                // A missing level counts as 0, giving 0 attack, 0 defence and 0 in column 21; the
                // sub-type, ID and name cells have no null check, so any row with a type set needs
                // them.
                int level = levelCell == null ? 0 : (int) levelCell.getNumericCellValue();
                int subType = (int) subTypeCell.getNumericCellValue();
                int id = (int) IDCell.getNumericCellValue();
                System.out.println(nameCell.getStringCellValue());

                int def = 0;
                int att = 0;
                // Every stat is halved by this factor: a head piece at level 7 gets (int)(7 * 1.5
                // * 0.5) = (int)5.25 = 5 defence, since the cast truncates.
                double per = 0.5;
                // Each sub-type sets either defence or attack, never both; a sub-type outside
                // these cases leaves both at 0.
                switch (subType) {
                    case PropSubTypeEnum.EQUIP_HEAD:
                        def = (int) (level * 1.5 * per);
                        break;
                    case PropSubTypeEnum.EQUIP_CHEST:
                        def = (int) (level * 1.8 * per);
                        break;
                    case PropSubTypeEnum.EQUIP_MAIN:
                        att = (int) (level * 3.3 * per);
                        break;
                    case PropSubTypeEnum.EQUIP_SUB:
                        def = (int) (level * 2.1 * per);
                        break;
                    case PropSubTypeEnum.EQUIP_RING:
                        att = (int) (level * 1.6 * per);
                        break;
                    case PropSubTypeEnum.EQUIP_GLOVE:
                    case PropSubTypeEnum.EQUIP_BOOTS:
                        def = (int) (level * 1.3 * per);
                        break;
                    case PropSubTypeEnum.EQUIP_NCEK:
                        att = (int) (level * 2.2 * per);
                        break;
                    case PropSubTypeEnum.EQUIP_BELT:
                        def = (int) (level * 1.1 * per);
                        break;
                }
                // Both cells are written on every matched row, so the stat the sub-type does not
                // use becomes 0; createCell replaces any cell already at that index.
                row.createCell(propStart + 3).setCellValue(def);
                row.createCell(propStart + 1).setCellValue(att);
                // Column 21 is level times 15, e.g. 600 for level 40.
                row.createCell(21).setCellValue(level * 15);
            }

            FileOutputStream ffout = new FileOutputStream(f);// 待导出的excel
            wb.write(ffout);// 往excel中写新数据
            ffout.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each source row with a nonzero column 3 yields four quality-1 rows and, depending on the job
     * value in column 7, up to three quality-2 rows; the output workbook must already exist, since
     * it is opened for reading as a template.
     */
    public void makeGreen() {
        try {
            File f = new File(srcPath + "/PropBaseVo.xls");
            File fOutFile = new File(srcPath + "/AutoQualityPropBaseVo.xls");

            FileInputStream fis = new FileInputStream(f);
            FileInputStream fisOut = new FileInputStream(fOutFile);


            POIFSFileSystem fs = new POIFSFileSystem(fis); // 解析xls格式

            POIFSFileSystem out = new POIFSFileSystem(fisOut); // 解析xls格式


            fisOut.close();

            HSSFWorkbook wb = new HSSFWorkbook(fs); // 解析xls
            HSSFWorkbook wbOut = new HSSFWorkbook(out); // 解析xls


            HSSFSheet sheet = wb.getSheetAt(0);
            sheetOut = wbOut.getSheetAt(0);

            Iterator<Row> rows = sheet.rowIterator();// 行
            rows.next();
            rows.next();
            rows.next();
            rows.next();
            HSSFRow row;
            // Output begins at row index 4, leaving the template's first four rows alone;
            // createRow replaces rows from an earlier run at the same indexes.
            outRow = 4;
            while (rows.hasNext()) {
                row = (HSSFRow) rows.next(); // 取得一行


                HSSFCell IDCell = row.getCell(0);
                HSSFCell nameCell = row.getCell(1);
                HSSFCell BlueCell = row.getCell(3);
                HSSFCell levelCell = row.getCell(4);
                HSSFCell jobCell = row.getCell(7);

                if (BlueCell == null || BlueCell.getNumericCellValue() == 0)
                    continue;

                int level = levelCell == null ? 0 : (int) levelCell.getNumericCellValue();


                int id = (int) IDCell.getNumericCellValue();
                // Job and ID have no null check, so a selected row missing either throws, and the
                // exception is only printed with nothing written.
                int job = (int) jobCell.getNumericCellValue();
                System.out.println(nameCell.getStringCellValue());


                // Nine stats from columns 9 to 17, each taken at 15 percent and truncated: a cell
                // of 40 gives 6, a cell of 6 gives (int)0.9 = 0, and a missing cell gives 0.
                int[] propsBase = new int[9];
                for (int i = 0; i < propsBase.length; i++) {
                    propsBase[i] = row.getCell(propStart + i) == null ? 0 : (int) (row.getCell(propStart + i).getNumericCellValue() * 15 / 100);
                }

                // Each variant starts from a fresh copy so one variant's bonus never carries into
                // the next.
                int[] props = propsBase.clone();
                String name = "祝福的" + nameCell.getStringCellValue();

                // Flat bonus on stat 0: level 40 adds (int)(40 * 1.1) = 44.
                props[0] += (int) (level * 1.1);

                addRow(id, name, props, 1);

                props = propsBase.clone();
                name = "快速的" + nameCell.getStringCellValue();
                // Stat 2 gets half of level * 1.1, so level 40 adds 22.
                props[2] += (int) (level * 1.1 * 100 / 200);

                addRow(id, name, props, 1);

                props = propsBase.clone();
                name = "敏捷的" + nameCell.getStringCellValue();
                // Level 40 gives 22 / 0.12 = 183.3, truncated to 183 on stat 5.
                props[5] += (int) (level * 1.1 * 100 / 200 / 0.12);

                addRow(id, name, props, 1);

                props = propsBase.clone();
                // The check uses props[3] after the 15% truncation, so a base of 6 (which becomes
                // 0) takes the second branch.
                if (props[3] > 0) {
                    name = "坚固的" + nameCell.getStringCellValue();
                    // Level 40 adds (int)(22 / 0.6) = 36 to stat 3.
                    props[3] += (int) (level * 1.1 * 100 / 200 / 0.6);
                } else {
                    name = "力量的" + nameCell.getStringCellValue();
                    props[1] += (int) (level * 1.1);
                }

                addRow(id, name, props, 1);

                // Recomputes the base at 30 percent for the quality-2 variants, replacing the 15
                // percent values; a cell of 40 now gives 12.
                for (int i = 0; i < propsBase.length; i++) {
                    propsBase[i] = row.getCell(propStart + i) == null ? 0 : (int) (row.getCell(propStart + i).getNumericCellValue() * 30 / 100);
                }

                // Job 0 receives all three quality-2 variants, jobs 1, 3 and 2 one each, and any
                // other job value none.
                if (job == 0 || job == 1) {
                    props = propsBase.clone();
                    name = "狂战的" + nameCell.getStringCellValue();

                    // Same pattern at factor 1.5: level 40 adds 60 to stat 0, (int)(30 / 0.6) = 50
                    // to stat 3 and (int)(30 / 0.12) = 250 to stat 8.
                    props[0] += (int) (level * 1.5);
                    props[3] += (int) (level * 1.5 * 100 / 200 / 0.6);
                    props[8] += (int) (level * 1.5 * 100 / 200 / 0.12);

                    addRow(id, name, props, 2);
                }

                if (job == 0 || job == 3) {
                    props = propsBase.clone();
                    name = "神射的" + nameCell.getStringCellValue();
                    props[2] += (int) (level * 1.5 * 100 / 200);
                    props[5] += (int) (level * 1.5 * 100 / 200 / 0.12);
                    props[7] += (int) (level * 1.5 * 100 / 200 / 0.12);

                    addRow(id, name, props, 2);
                }

                if (job == 0 || job == 2) {
                    props = propsBase.clone();
                    name = "先知的" + nameCell.getStringCellValue();
                    props[1] += (int) (level * 1.5);
                    props[4] += (int) (level * 1.5 * 100 / 200 / 0.6);
                    props[6] += (int) (level * 1.5 * 100 / 200 / 0.12);

                    addRow(id, name, props, 2);
                }
            }

            // The output workbook is saved only after every source row has been processed.
            FileOutputStream ffout = new FileOutputStream(fOutFile);// 待导出的excel
            wbOut.write(ffout);// 往excel中写新数据
            ffout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one row at outRow and advances it; column 0 gets outRow + 1000 after the increment,
     * so the row at index 4 gets 1005, then source ID, name, the nine stats in columns 3 to 11 and
     * quality in column 12.
     */
    private void addRow(int id, String name, int[] props, int quality) {
        HSSFRow rowOut = sheetOut.createRow(outRow++);
        rowOut.createCell(0).setCellValue(outRow + 1000);
        rowOut.createCell(1).setCellValue(id);
        rowOut.createCell(2).setCellValue(name);

        for (int i = 0; i < props.length; i++) {
            rowOut.createCell(i + 3).setCellValue(props[i]);
        }
        rowOut.createCell(props.length + 3).setCellValue(quality);
    }

    public static void main(String[] args) {
        System.setProperty("file.encoding", "utf-8");
        srcPath = "/Users/builder/project/plan/table";
        // makeWhite must finish first, because makeGreen reads stats 1 and 3 from the columns it
        // rewrites; separate instances work since srcPath is static and makeGreen sets its own row
        // state.
        new MakeEquipExcel().makeWhite();
        new MakeEquipExcel().makeGreen();
    }
}
