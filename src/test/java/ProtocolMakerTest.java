/*
 * Runs ProtocolMaker.make on two module XML files and checks the Java server classes, the C#
 * client classes and the client registration class it writes. Requesters and responders are each
 * numbered from 1 within their module. Module 12 therefore gives Use 1201 and Sort 1202, and
 * separately Bag 1201 and Tip 1202. discard="1" turns important off, and PVO entries become value
 * classes on both sides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtocolMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a generated file under the temporary root and fails with the path and the missing
	 * snippet.
	 */
	private void has(String path, String... parts) throws Exception {
		String code = ExcelPakTest.read(tmp.getRoot() + path);
		for (String part : parts)
			assertTrue(path + " lacks " + part, code.contains(part));
	}

	@Test
	public void makesClassesForEveryModuleFromTemplates() throws Exception {
		File src = tmp.newFolder("protocol");
		ExcelPakTest.write(new File(src, "Bag.xml"), "<module id=\"12\"><Requester>"
				+ "<Use><itemId type=\"int\"/><count type=\"short\"/><items type=\"ItemVo[]\"/></Use><Sort discard=\"1\"/>"
				+ "</Requester><Responder>"
				+ "<Bag><items type=\"ItemVo[]\"/><owner type=\"ItemVo\"/><ids type=\"int[]\"/><ok type=\"bool\"/><kind type=\"byte\"/></Bag>"
				+ "<Tip discard=\"1\"><msg type=\"string\"/></Tip>"
				+ "</Responder><PVO><ItemVo><id type=\"int\"/><name type=\"string\"/></ItemVo></PVO></module>");
		// Odd's type, integer, is not a known type. The listings below expect no OddRspd.java, yet
		// OddRspd.cs and its registration still appear.
		ExcelPakTest.write(new File(src, "Chat.xml"), "<module id=\"3\"><Requester><Say><text type=\"string\"/></Say></Requester><Responder>"
				+ "<Said><money type=\"long\"/></Said><Odd><n type=\"integer\"/></Odd></Responder><PVO/></module>");
		String server = tmp.getRoot() + "/server/", client = tmp.getRoot() + "/client/";
		// stderr is captured to check the type-error report, then restored in finally.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			ProtocolMaker.make(src + "/", server, client);
		} finally {
			System.setErr(err);
		}

		assertTrue(log.toString().contains("type error"));
		// The listings are compared as sorted sets because File.list guarantees no order. Only the
		// client gets a registration class.
		assertEquals(new TreeSet<>(Arrays.asList("UseRqst.java", "SortRqst.java", "BagRspd.java", "TipRspd.java",
				"ItemVo.java", "SayRqst.java", "SaidRspd.java")), new TreeSet<>(Arrays.asList(new File(server).list())));
		assertEquals(new TreeSet<>(Arrays.asList("UseRqst.cs", "SortRqst.cs", "BagRspd.cs", "TipRspd.cs", "ItemVo.cs",
				"SayRqst.cs", "SaidRspd.cs", "OddRspd.cs", "RegRspdClassCmd.cs")),
				new TreeSet<>(Arrays.asList(new File(client).list())));

		// Server requests read their fields from the buffer. ItemVo[] is read with its element
		// class.
		has("/server/UseRqst.java", "class UseRqst implements IBytes", "PRO_ID = 1201;", "public int itemId;",
				"itemId=bytes.getInt();", "bytes.putShort(count);", "items=JkTools.readArray(bytes, ItemVo.class);");
		has("/server/SortRqst.java", "PRO_ID = 1202;");
		// A server response takes a ByteBuffer plus every field, with arrays as Collections and
		// int[] boxed to Integer, and writes itself.
		has("/server/BagRspd.java", "public BagRspd(ByteBuffer bytes,Collection<ItemVo>items,ItemVo owner,Collection<Integer>ids,boolean ok,byte kind)",
				"proId = 1201;", "important = true;", "JkTools.writeArray(bytes, items);", "owner.toBytes(bytes);",
				"JkTools.writeBool(bytes,ok);", "bytes.put(kind);");
		has("/server/TipRspd.java", "proId = 1202;", "important = false;", "JkTools.writeString(bytes,msg);");
		has("/server/ItemVo.java", "class ItemVo implements IBytes", "name=JkTools.readString(bytes);");
		has("/server/SayRqst.java", "PRO_ID = 301;");
		// On the client the roles flip: requests are built and written, and responses are read.
		// Arrays become List and byte becomes sbyte.
		has("/client/UseRqst.cs", "PRO_ID = 1201;", "public UseRqst(int itemId,short count,List<ItemVo>items)",
				"important = true;", "bytes.writeShort(count);", "bytes.writeArray(items);");
		has("/client/SortRqst.cs", "important = false;");
		has("/client/BagRspd.cs", "public const int PRO_ID = 1201;", "public List<ItemVo>items;",
				"items=bytes.readArray<ItemVo>();", "owner=new ItemVo();\nowner.fromData(bytes);", "public sbyte kind;",
				"kind=bytes.readByte();", "ok=bytes.readBool();");
		has("/client/ItemVo.cs", "class ItemVo : IByteVo", "id=bytes.readInt();");
		// Every responder is registered, Odd included.
		has("/client/RegRspdClassCmd.cs", "class RegRspdClassCmd", "ss.regRspdClass(BagRspd.PRO_ID,typeof(BagRspd));",
				"ss.regRspdClass(TipRspd.PRO_ID,typeof(TipRspd));", "ss.regRspdClass(SaidRspd.PRO_ID,typeof(SaidRspd));",
				"ss.regRspdClass(OddRspd.PRO_ID,typeof(OddRspd));");
	}
}
