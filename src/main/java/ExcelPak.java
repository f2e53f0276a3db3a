/*
 * Packs every .xls sheet in a source directory into binary data, one .tbl file per table for the
 * server and one shared appended file for the client, and can also generate matching Java and C#
 * reader classes. main sets the static paths before the constructor runs packByteData, which
 * depends on them. In each sheet the first four rows describe the columns: engine side, type,
 * field name and description. Data rows are written cell by cell into two reused buffers. The
 * first data row also emits the field declarations and read statements.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;

/**
 * excel表打包
 */
@SuppressWarnings("unchecked")
public class ExcelPak {
	/**
	 * Set by main before an instance is made. dataPath_C names a single file that every client
	 * table is appended to, while dataPath_S is a directory.
	 */
	public static String srcPath, dataPath_C, dataPath_S;
	/**
	 * These stay null when main gets fewer than five arguments, which turns off code generation
	 * and the client .cs output.
	 */
	private static String codePath_S, codePath_C;

	public ExcelPak() {
		packByteData();
	}

	/**
	 * 删除目录
	 * @param dir
	 */
	public static void deleteDir(File dir) {
		// Also deletes a plain file, because the final delete runs for non-directories too; the
		// old client data file is removed this way.
		if (dir == null || !dir.exists())
			return;
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (file.isFile())
					file.delete();
				else if (file.isDirectory())
					deleteDir(file);
			}
		}
		dir.delete();
	}

	/**
	 * 打包
	 */
	@SuppressWarnings("rawtypes")
	private void packByteData() {

		try {
			// 删除上版本数据目录
			if (codePath_S != null) {
				ExcelPak.deleteDir(new File(codePath_S));
				ExcelPak.deleteDir(new File(codePath_C));
			}
			// dataPath_C is deleted but not recreated, because it is a file that client output is
			// appended to, not a directory.
			ExcelPak.deleteDir(new File(dataPath_S));
			ExcelPak.deleteDir(new File(dataPath_C));

			// 创建目录
			if (codePath_S != null) {
				new File(codePath_S).mkdirs();
				new File(codePath_C).mkdirs();
			}
			new File(dataPath_S).mkdirs();

			File f = new File(srcPath);
			File[] tables = f.listFiles(new ExcelFileFilter());
			// Both buffers are reused across tables. Each table only resets the position, and
			// stale bytes past it are never written, because only the written size is copied out.
			// More than 10 MB for one table overflows the buffer and throws.
			ByteArray baServer = new ByteArray(10 * 1024 * 1024);// 10m
			ByteArray baClient = new ByteArray(10 * 1024 * 1024);

			// 开始遍历表格
			for (int tb = 0; tb < tables.length; tb++) {

				File excelFile = tables[tb];
				String tableName = excelFile.getName().substring(0,
						excelFile.getName().length() - 4);

				// 忽略下划线标记的表格
				if (tableName.startsWith("_"))
					continue;

				System.out.println(tableName);
				FileInputStream fis = new FileInputStream(excelFile);
				POIFSFileSystem fs = new POIFSFileSystem(fis);
				HSSFWorkbook wb = new HSSFWorkbook(fs);
				HSSFSheet sheet = wb.getSheetAt(0);
				Iterator<Row> rows = sheet.rowIterator();
				// Rows 0 to 3 are headers, so a sheet needs at least four rows or next() throws.
				HSSFRow scRow = (HSSFRow) rows.next();
				HSSFRow typeRow = (HSSFRow) rows.next();
				HSSFRow infoRow = (HSSFRow) rows.next();
				HSSFRow psRow = (HSSFRow) rows.next();
				// 预留文件头空间
				baServer.postion(4);
				baClient.postion(64);

				// C端代码文件内容
				String csCodeFile = "public class " + tableName
						+ " :IByteVo \n{\n";
				String csVarFile = "", csReadFile = "public void fromData (ByteArray bytes)\n{";

				// S端代码文件内容
				String javaCodeFile = "package table;\nimport java.nio.ByteBuffer;\nimport gluffy.utils.JkTools;\nimport gluffy.comm.IBytes;\npublic class "
						+ tableName + " implements IBytes {\n";
				String javaVarFile = "", javaReadFile = "@Override\npublic void fromBytes(ByteBuffer bytes) {\n";

				int dataCount = 0;
				// getLastCellNum is one past the last cell index, so every header column is
				// visited.
				int ColLen = scRow.getLastCellNum();
				// 循环数据行
				while (rows.hasNext()) {
					HSSFRow row = (HSSFRow) rows.next();

					// 如果第一格没内容后面就不要了
					HSSFCell firstCell = row.getCell(0);
					if (firstCell == null
							|| firstCell.getCellType() == Cell.CELL_TYPE_BLANK)
						break;
					dataCount++;

					// 循环每一个格子
					for (int i = 0; i < ColLen; i++) {
						HSSFCell scCell = scRow.getCell(i);

						if (scCell == null)// 此格无配置，忽略
							continue;
						// 填充色索引为8的列不要
						short bgColor = scCell.getCellStyle()
								.getFillForegroundColor();
						if (bgColor == IndexedColors.BLACK.getIndex())
							continue;
						// 引擎标记:S:包括服务端 ,C:包括客户端，SC:都包括，空或NO不要
						String scMode = scCell.getStringCellValue();
						// Other modes are tested with contains, so "SC" writes the cell to both
						// buffers and "S" writes it only to the server buffer.
						if (scMode.equals("") || scMode.equals("NO"))
							continue;

						HSSFCell cell = row.getCell(i);
						// 表内容的定义
						String type = null, info = null, ps = null;

						// A failing cell is logged and stops the pack, so that no record is written
						// one field short.
						try {
							type = typeRow.getCell(i).getStringCellValue();// 如
																			// String或者Int
							info = infoRow.getCell(i).getStringCellValue();// 引擎字段名
							ps = psRow.getCell(i).getStringCellValue();// 描述
							// Only six types are handled; a column of any other type writes
							// nothing, either in the data or in the code.
							if (type.equals("i")) {// 是Int的情况
								// 如果是空也要配置int,不然逻辑端字节取完没有
								int v = cell == null ? 0
										: (int) cell.getNumericCellValue();
								// 服务端
								if (scMode.contains("S")) {
									// The numeric value is truncated toward zero, so 3.7 becomes
									// 3; a text cell in an int column throws.
									baServer.putInt(v);
									// 再第一行的时候填充元数据的东西,类型,名字和描述
									if (row.getRowNum() == 4) {
										javaVarFile += "public int " + info
												+ ";//" + ps + "\n";
										javaReadFile += info
												+ "=bytes.getInt();\n";
									}
								}

								// 客户端
								if (scMode.contains("C")) {
									baClient.putInt(v);
									// 再第一行的时候填充元数据的东西
									if (row.getRowNum() == 4) {
										csVarFile += "public\tint  " + info
												+ ";//" + ps + "\n";
										csReadFile += info
												+ "=bytes.readInt();\n";
									}
								}

							} else if (type.equals("s")// 如果是String的情况
									|| type.equals("i[]")// 如果是int []
									|| type.equals("s[]")// 如果是 string[]
									|| type.equals("ig")// int group
									|| type.equals("iim")// int-int map
							) {

								
								// Array, group and map columns are stored as the raw cell text,
								// the same length-prefixed string as an "s" column; only the
								// generated read call differs by type.
								String s = null;

								// 空格
								if (cell == null)
									s = "";
								// 非数值类型,或者是一个公式(公式结果非数值)
								else if (cell.getCellType() != Cell.CELL_TYPE_NUMERIC
										&& (cell.getCellType() != Cell.CELL_TYPE_FORMULA || cell
												.getCachedFormulaResultType() != Cell.CELL_TYPE_NUMERIC))
									s = cell.getStringCellValue();
								// 数值类型,或者是一个公式(公式结果为数值)
								else {
									// Going through long turns an integer cell such as 12.0 into
									// "12" rather than "12.0"; any fraction is dropped.
									long num = (long) cell
											.getNumericCellValue();
									s = num + "";
								}
								

								// 服务端
								if (scMode.contains("S")) {
									baServer.putString(s);
									// 再第一行的时候填充元数据的东西
									if (row.getRowNum() == 4) {
										if (type.equals("s")) {
											javaVarFile += "public String "
													+ info + ";//" + ps + "\n";
											javaReadFile += info
													+ "=JkTools.readString(bytes);\n";
										} else if (type.equals("i[]")) {
											javaVarFile += "public int [] "
													+ info + ";//" + ps + "\n";
											javaReadFile += info
													+ "=JkTools.readArray(bytes);\n";
										} else if (type.equals("ig")) {
											javaVarFile += "public java.util.HashMap<Integer,int[]>  "
													+ info + ";//" + ps + "\n";
											javaReadFile += info
													+ "=JkTools.readIntGroup(bytes);\n";
										} else if (type.equals("iim")) {
											javaVarFile += "public java.util.HashMap<Integer,Integer>  "
													+ info + ";//" + ps + "\n";
											javaReadFile += info
													+ "=JkTools.readIntIntMap(bytes);\n";
										} else if (type.equals("s[]")) {
											javaVarFile += "public String [] "
													+ info + ";//" + ps + "\n";
											javaReadFile += info
													+ "=JkTools.readArrayStr(bytes);\n";
										}

									}
								}
								if (scMode.contains("C")) {
									baClient.putString(s);
									// 再第一行的时候填充元数据的东西
									if (row.getRowNum() == 4) {
										if (type.equals("s")) {
											csVarFile += "public string " + info
													+ ";//" + ps + "\n";
											csReadFile += info
													+ "=bytes.readString();\n";
										} else if (type.equals("i[]")) {
											csVarFile += "public int [] "
													+ info + ";//" + ps + "\n";
											csReadFile += info
													+ "= bytes.readArray();\n";
										} else if (type.equals("ig")) {
											csVarFile += "public System.Collections.Generic.Dictionary<int,int[]>  "
													+ info + ";//" + ps + "\n";
											csReadFile += info
													+ "=bytes.readIntGroup();\n";
										} else if (type.equals("iim")) {
											csVarFile += "public System.Collections.Generic.Dictionary<int,int>  "
													+ info + ";//" + ps + "\n";
											csReadFile += info
													+ "=bytes.readIntIntMap();\n";
										} else if (type.equals("s[]")) {
											csVarFile += "public string [] "
													+ info + ";//" + ps + "\n";
											csReadFile += info
													+ "= bytes.readArrayStr();\n";
										}

									}
								}
							}
						} catch (Exception e) {
							System.out.println("Error->file:" + tableName
									+ ",line:" + row.getRowNum() + ",cellName "
									+ ps + ",cell:" + i);
							System.out.println(e.toString());
							throw e;
						}
					}
				}

				// 生成服务端数据
				if (baServer.postion() > 4) {
					int size = baServer.postion();
					// The size is saved first, because rewinding to fill the reserved 4 bytes with
					// the row count loses the end position.
					baServer.postion(0);
					baServer.putInt(dataCount);
					DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(dataPath_S + tableName
									+ ".tbl"));
					dos.write(baServer.getArray(), 0, size);
					dos.close();
					// The generated toBytes body is empty; fromBytes reads the fields in the order
					// they were packed.
					javaCodeFile += javaVarFile + "\n\n"
							+ "@Override\npublic void toBytes(ByteBuffer bytes) {\n}\n"
							+ javaReadFile + "}\n}";
					System.out.println("-->" + dataPath_S + tableName
							+ ".tbl size:" + dataCount);
					if (codePath_S != null)
						writeFile(codePath_S + tableName + ".java",
								javaCodeFile);
				}
				// 生成客户端数据：数据长度，表格名，数据行数
				if (baClient.postion() > 64) {
					int size = baClient.postion();
					baClient.postion(0);
					// Offset 0 holds the byte length after the 64-byte header (a position of 164
					// stores 100), offset 4 the length-prefixed name, and offset 60 the row count.
					// The name's UTF-8 bytes must fit in 54 so they end before offset 60.
					baClient.putInt(size - 64);
					baClient.putString(tableName);
					baClient.postion(60);
					baClient.putInt(dataCount);

					DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(dataPath_C, true));
					dos.write(baClient.getArray(), 0, size);
					csCodeFile +=  csVarFile + "\n"+ csReadFile + "}\n}";			
				
					dos.close();
					// The client class is guarded by codePath_S, since main sets both code paths
					// together.
					if (codePath_S != null) {
						writeFile(codePath_C + tableName + ".cs",
								csCodeFile);
						System.out.println("-->" + dataPath_C + tableName
								+ ".tbl size:" + dataCount);
					}
				}
			}

		} catch (Exception e) {
			// The exception escapes the constructor, so main stops before protocol and enum
			// generation.
			throw new RuntimeException(e);
		}
	}

	public static void writeFile(String path, String data) throws Exception {
		// Creates or truncates the file; its directory must already exist.
		PrintWriter fileWrite = new PrintWriter(path, "UTF-8");
		fileWrite.write(data);
		fileWrite.close();
	}

	/**
	 * Reads name, value and note from the first three columns. A row whose value is -99 opens a
	 * new class named by its first cell, and the rows after it add byte constants to the most
	 * recently opened class.
	 */
	private void packEnum(HSSFSheet sheet) {
		if (sheet == null)
			return;

		Iterator<Row> rows = sheet.rowIterator();

		// 表名
		String fileName = "";
		// 文件名 -> S端java文件内容
		Map<String, String> javaEnumMap = new HashMap<String, String>();
		// 文件名 -> S端xml文件内容
		Map<String, String> xmlEnumMap = new HashMap<String, String>();

		// 文件名 -> C端cs文件内容
		Map<String, String> csEnumMap = new HashMap<String, String>();

		while (rows.hasNext()) {
			HSSFRow row = (HSSFRow) rows.next();

			// 第一格没内容的行跳过
			HSSFCell nameCell = row.getCell(0);
			if (nameCell == null
					|| nameCell.getCellType() == Cell.CELL_TYPE_BLANK)
				continue;
			HSSFCell valueCell = row.getCell(1);
			HSSFCell infoCell = row.getCell(2);
			String name = nameCell.getStringCellValue();
			// 如果常量注释是空
			String info = infoCell == null ? "" : infoCell
					.getStringCellValue();
			int value = (int) valueCell.getNumericCellValue();
			// 如果标记为-99说明是一个表
			if (value == -99) {
				fileName = name;
				javaEnumMap.put(name, "package table;\npublic class " + name
						+ " {\n");

				csEnumMap.put(name, "public class " + name + " {\n");
				continue;
			} else {
				javaEnumMap.put(
						fileName,
						javaEnumMap.get(fileName) + "public static final byte "
								+ name + " = " + value + ";//" + info + "\n");

				csEnumMap.put(fileName, csEnumMap.get(fileName)
						+ "public   const sbyte " + name + " = " + value
						+ ";//" + info + "\n");
			}
		}

		try {
			for (String name : javaEnumMap.keySet())
				writeFile(codePath_S + name + ".java",
						javaEnumMap.get(name) + "}");
			for (String name : csEnumMap.keySet())
				writeFile(codePath_C + name + ".cs",
						csEnumMap.get(name) + "}");
			for (String name : xmlEnumMap.keySet())
				writeFile(codePath_S + name + ".xml",
						xmlEnumMap.get(name) + "</enum>");
		} catch (Exception e) {
		}
	}

	/**
	 * Arguments in order: source directory, client data file and server data directory, then
	 * optionally the server and client code directories.
	 */
	public static void main(String[] args) {
		System.setProperty("file.encoding", "utf-8");
		
		String[] argsbak = {
		

	"C:/Users/devuser/Documents/A1/Design/gameData/table",
	
	"C:/Users/devuser/Documents/A1/Client/Assets/A1/res/data/data.tbl/",
	
	"C:/Users/devuser/Documents/A1/Design/gameData/tools/~/Temp/data/",
	
	"C:/Users/devuser/Documents/A1/Design/gameData/tools/~/Temp/data/",
	
	"C:/Users/devuser/Documents/A1/Client/Assets/A1/table/"
	
		};

		// With five or more arguments code is generated too. Protocol and enum sources come from
		// the protocol and enum directories beside the source directory, and their output goes
		// beside each code directory.
		if (args.length > 4) {// 有源码生成路径
			srcPath = args[0];
			dataPath_C = args[1];// c端数据包地址
			dataPath_S = args[2];// s端数据包地址
			codePath_S = args[3];// S端代码生成地址
			codePath_C = args[4];// c端代码地址
			new ExcelPak();
			//打包协议
			ProtocolMaker.make(new File(srcPath).getParent()+"/protocol/", new File(codePath_S).getParent()+"/protocol/", new File(codePath_C).getParent()+"/protocol/");
			//打包枚举
			EnumMaker.make(new File(srcPath).getParent()+"/enum/", new File(codePath_S).getParent()+"/table/", new File(codePath_C).getParent()+"/table/");

		} else {
			// At least three arguments are needed here, and the code paths stay null.
			srcPath = args[0];
			dataPath_C = args[1];// c端数据包地址
			dataPath_S = args[2];// s端数据包地址
			new ExcelPak();
		}
		System.exit(0);

	}
}
