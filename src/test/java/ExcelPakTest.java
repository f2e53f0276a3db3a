/*
 * Drives ExcelPak end to end on .xls workbooks built in a temporary folder, then reads back what
 * it wrote: the per-table server files, the combined client data file, and the generated Java and
 * C# sources. Two tests run it in-process through pack, and the third launches its main in a child
 * JVM. Every table uses the four header rows in HEAD, so data starts at sheet row 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelPakTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The header rows are, in order: export mode, value type, field name and display name. The
	 * assertions show S going to the server only, C to the client only, SC to both, and NO or
	 * empty to neither.
	 */
	private static final Object[][] HEAD = { { "S", "SC", "C", "NO", "", "SC" }, { "i", "s", "i", "i", "i", "i" },
			{ "id", "name", "lv", "no", "empty", "hidden" }, { "编号", "名字", "等级", "x", "y", "z" } };

	/**
	 * Puts the shared header in front of the data rows. For example, two data arrays give a
	 * six-row table with data at indexes 4 and 5.
	 */
	private static Object[][] rows(Object[]... data) {
		Object[][] all = new Object[HEAD.length + data.length][];
		System.arraycopy(HEAD, 0, all, 0, HEAD.length);
		System.arraycopy(data, 0, all, HEAD.length, data.length);
		return all;
	}

	/**
	 * The static paths must be set before construction, because constructing ExcelPak does the
	 * packing. The client folder is created here, but server/ is left for ExcelPak to create.
	 */
	private void pack(File table) {
		new File(tmp.getRoot(), "client").mkdir();
		ExcelPak.srcPath = table.getPath() + "/";
		ExcelPak.dataPath_C = tmp.getRoot() + "/client/data.tbl";
		ExcelPak.dataPath_S = tmp.getRoot() + "/server/";
		new ExcelPak();
	}

	@Test
	public void packsServerAndClientDataByMode() throws Exception {
		File table = tmp.newFolder("table");
		// The second row's name is the number 30 and its lv cell is empty. The row with no id ends
		// the read, so the id-9 row after it is never packed.
		HSSFWorkbook wb = Xls.book(rows(new Object[] { 1, "剑", 5, 777, 777, 777 },
				new Object[] { 2, 30, null, 777, 777, 777 }, new Object[] { null, "end" },
				new Object[] { 9, "after", 9, 9, 9, 9 }));
		// A black fill on column 5's header cell hides that column, so its 777 values reach
		// neither output.
		HSSFCellStyle black = wb.createCellStyle();
		black.setFillForegroundColor(IndexedColors.BLACK.getIndex());
		wb.getSheetAt(0).getRow(0).getCell(5).setCellStyle(black);
		Xls.save(wb, new File(table, "Item.xls"));
		// A workbook whose name starts with an underscore is skipped, which is why the server
		// folder lists only Item.tbl.
		Xls.write(new File(table, "_Draft.xls"), rows(new Object[] { 1, "x", 1, 1, 1, 1 }));

		pack(table);

		assertEquals(1, new File(tmp.getRoot(), "server").list().length);
		// The server file holds the row count, then each row's S and SC columns in order: id as an
		// int and name as UTF. The number 30 comes back as the text "30".
		try (DataInputStream in = new DataInputStream(new FileInputStream(tmp.getRoot() + "/server/Item.tbl"))) {
			assertEquals(2, in.readInt());
			assertEquals(1, in.readInt());
			assertEquals("剑", in.readUTF());
			assertEquals(2, in.readInt());
			assertEquals("30", in.readUTF());
			assertEquals(-1, in.read());
		}
		// The client file is a 60-byte block that starts with an int equal to 17 and the name
		// Item. The row count follows, then each row's name and lv without id, and the empty lv is
		// read as 0.
		try (DataInputStream in = new DataInputStream(new FileInputStream(tmp.getRoot() + "/client/data.tbl"))) {
			assertEquals(5 + 4 + 4 + 4, in.readInt());
			assertEquals("Item", in.readUTF());
			// The skip of 60 - 10 covers what remains after the 4-byte int and the 6-byte UTF for
			// Item.
			in.skipBytes(60 - 10);
			assertEquals(2, in.readInt());
			assertEquals("剑", in.readUTF());
			assertEquals(5, in.readInt());
			assertEquals("30", in.readUTF());
			assertEquals(0, in.readInt());
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void textInIntColumnIsReportedAndStopsThePack() throws Exception {
		File table = tmp.newFolder("table");
		Xls.write(new File(table, "Bad.xls"), new Object[][] { { "S", "S" }, { "i", "i" }, { "a", "b" },
				{ "甲", "乙" }, { "oops", 7 } });
		// System.out is swapped for a UTF-8 buffer so the Chinese cell name survives, and it is
		// restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			assertThrows(RuntimeException.class, () -> pack(table));
		} finally {
			System.setOut(out);
		}

		// line:4 is the zero-based sheet row of "oops", cellName is taken from header row 3, and
		// cell:0 is the column.
		assertTrue(log.toString("UTF-8").contains("Error->file:Bad,line:4,cellName 甲,cell:0"));
		assertFalse(new File(tmp.getRoot(), "server/Bad.tbl").exists());
	}

	@Test
	public void mainWithCodePathsWritesTableEnumAndProtocolClasses() throws Exception {
		File design = tmp.newFolder("design");
		Xls.write(new File(design, "table/Hero.xls"), new Object[][] { { "SC", "SC", "SC", "C", "SC", "SC", "S" },
				{ "i", "s", "i[]", "s[]", "ig", "iim", "s[]" }, { "id", "name", "skills", "tags", "drops", "attrs", "titles" },
				{ "a", "b", "c", "d", "e", "f", "g" }, { 1, "x", "1,2", "p,q", "1:2,3", "1:2", "k" } });
		// Enum and protocol sources sit beside the table folder. Color has no type and comes out
		// as byte/sbyte, while Limit asks for short.
		write(new File(design, "enum/Color.xml"), "<enum><RED value=\"1\"/><BLUE value=\"2\"/></enum>");
		write(new File(design, "enum/Limit.xml"), "<enum type=\"short\"><MAX value=\"1000\"/></enum>");
		write(new File(design, "protocol/Sys.xml"), "<module id=\"1\"><Requester><Ping><t type=\"long\"/></Ping></Requester>"
				+ "<Responder><Pong><t type=\"long\"/></Pong></Responder><PVO/></module>");
		String out = tmp.getRoot() + "/out/";

		// The arguments are the table source, client data file, data folder, and the server and
		// client code folders. Protocol classes land in the protocol folders beside them, and the
		// log text becomes the failure message on a non-zero exit.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ExcelPak", design + "/table/", out + "data.tbl",
				out + "data/", out + "server/table/", out + "client/table/").redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "log")).start();
		assertEquals(read(tmp.getRoot() + "/log"), 0, p.waitFor());

		String java = read(out + "server/table/Hero.java");
		for (String s : new String[] { "public class Hero implements IBytes", "public int id;", "id=bytes.getInt();",
				"public String name;", "name=JkTools.readString(bytes);", "public int [] skills;",
				"skills=JkTools.readArray(bytes);", "HashMap<Integer,int[]>  drops;", "drops=JkTools.readIntGroup(bytes);",
				"HashMap<Integer,Integer>  attrs;", "attrs=JkTools.readIntIntMap(bytes);", "public String [] titles;",
				"titles=JkTools.readArrayStr(bytes);" })
			assertTrue(s, java.contains(s));
		assertFalse(java.contains("tags"));
		String cs = read(out + "client/table/Hero.cs");
		for (String s : new String[] { "public class Hero :IByteVo", "id=bytes.readInt();", "name=bytes.readString();",
				"skills= bytes.readArray();", "public string [] tags;", "tags= bytes.readArrayStr();",
				"Dictionary<int,int[]>  drops;", "drops=bytes.readIntGroup();", "attrs=bytes.readIntIntMap();" })
			assertTrue(s, cs.contains(s));

		assertTrue(read(out + "server/table/Color.java").contains("public static final byte RED = 1;"));
		assertTrue(read(out + "server/table/Limit.java").contains("public static final short MAX = 1000;"));
		assertTrue(read(out + "client/table/Color.cs").contains("const sbyte BLUE = 2;"));
		assertTrue(read(out + "client/table/Limit.cs").contains("const short MAX = 1000;"));
		assertTrue(read(out + "server/protocol/PingRqst.java").contains("PRO_ID = 101;"));
		assertTrue(read(out + "client/protocol/RegRspdClassCmd.cs").contains("ss.regRspdClass(PongRspd.PRO_ID,typeof(PongRspd));"));
	}

	/**
	 * Creates parent folders first. This helper and read are shared with ProtocolMakerTest, and
	 * both use UTF-8.
	 */
	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
