/*
 * Turns each XML file in a directory into one constants class, written once as Java and once as
 * C#. make stores the three paths in static fields that makeEnum then reads, so makeEnum depends
 * on make having run first. The static block configures the shared SAX parser before any file is
 * built. One try block wraps the whole loop, so the first file that fails ends the run and later
 * files are skipped.
 */
import java.io.File;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class EnumMaker {

	
	private static String tablePath, serverCodePath, clientCodePath;
	private static SAXBuilder builder=new SAXBuilder();
	static {
		// 不加载外部实体和外部DTD
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	public static void make(String tablePath,String serverCodePath,String clientCodePath) {
		EnumMaker.tablePath=tablePath;
		EnumMaker.clientCodePath=clientCodePath;
		EnumMaker.serverCodePath=serverCodePath;
		System.setProperty("file.encoding", "utf-8");
		
 		File f = new File(tablePath);
		// Only names come back, so tablePath must end with a separator, because the loop below
		// concatenates it directly. list returns null if the path is not a directory.
		String[] tables = f.list(new XmlFileFilter());
		try {
		for (String xmlFile : tables) {
			Document doc = builder.build(new File( tablePath + xmlFile));
			Element rootEl=doc.getRootElement();
			// The file name without its extension names both generated classes.
			new EnumMaker().makeEnum(rootEl,xmlFile.replaceFirst(".xml", ""));
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 生成枚举文件
	 * 
	 * @param rootEl
	 * @param name
	 */
	public void makeEnum(Element rootEl,String name) {
		try {
			System.out.println("enum1..." +tablePath );
			List<Element> list = rootEl.getChildren();
			String javaCode = "package table;\npublic class " + name + " {\n";
			String csCode = "public class " + name + " {\n";
			// Constants default to byte in Java and sbyte in C#, and switch to short in both only
			// when the root has type="short".
			String csType="sbyte",javaType="byte";
		    if (list.size() >0) {
		    	String type=rootEl.getAttributeValue("type");
		    	if(type!=null&&type.equals("short")){
		    		javaType="short";
		    		csType="short";
		    	}
		    }
			for (Element element : list) {
				String value=element.getAttributeValue("value");
				String varName=element.getName();
				// Example: a child <Red value="3"/> under a short root gives "public static final
				// short Red = 3;". The value text is copied without any check.
				javaCode+="public static final "+javaType+" "+varName+" = "+value+";\n";
				csCode+="public   const "+csType+" "+varName+" = "+value+";\n";
			}
			ExcelPak.writeFile(serverCodePath + name + ".java", javaCode
					+ "\n}");
			ExcelPak.writeFile(clientCodePath + name + ".cs", csCode
					+ "\n}");
			System.out.println("enum..." + clientCodePath + name + ".cs");

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

}
