/*
 * Generates Java server classes and C# client classes from XML protocol descriptions by filling
 * text templates read from the config directory. make clears and recreates both output
 * directories, then parses each XML file under tablePath and runs six generators on its root
 * element. Each generator passes dealLoopClass a section name (Requester, Responder or PVO), a
 * template file and a starting index; dealLoopClass turns every child of that section into a
 * ProtocolMakerVo of code fragments and hands it to a lambda that formats the template and writes
 * the file. All state is static: the three paths and the C# responder registration lines, which
 * build up across every file and are written once by makeRegRspdCmd after the loop.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.function.Consumer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ProtocolMaker {

    /**
     * Input and output directories; file names are appended with no separator, so each must end
     * with one.
     */
    private static String tablePath;
    private static String serverCodePath;
    private static String clientCodePath;
    /**
     * One parser shared by every file make reads.
     */
    private static SAXBuilder builder = new SAXBuilder();
    /**
     * One registration line per C# responder from all XML files; make resets it to an empty string
     * and makeRegRspdCmd reads it.
     */
    private static String regRspdClassString;

    static {
        // external entities in protocol files are not resolved
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }


    /**
     * Gives the suffix for generated C# read and write calls by capitalising the first letter,
     * e.g. int gives Int and so bytes.readInt(); sbyte maps to Byte, and an empty type makes
     * substring throw.
     */
    public String getBaseClassCs(String type) {
        if (type.equals("sbyte")) {
            return "Byte";
        }
        return type.substring(0, 1).toUpperCase() + type.substring(1);
    }

    /**
     * Boxed Java type for generated collection elements: int becomes Integer, bool Boolean, and
     * others are capitalised, e.g. long becomes Long and string becomes String.
     */
    public String getBaseClassJava(String type) {
        if (type.equals("int"))
            return "Integer";
        else if (type.equals("bool"))
            return "Boolean";
        return type.substring(0, 1).toUpperCase() + type.substring(1);
    }

    /**
     * Returns only the opening of a write call; the caller appends the field name and the closing
     * parenthesis, so an int field hp becomes bytes.putInt(hp); and any type outside these six
     * throws.
     */
    public String getBasePutFunJava(String type) throws Exception {
        if (type.equals("byte"))
            return "bytes.put(";
        else if (type.equals("short"))
            return "bytes.putShort(";
        else if (type.equals("int"))
            return "bytes.putInt(";
        else if (type.equals("long"))
            return "bytes.putLong(";
        else if (type.equals("bool"))
            return "JkTools.writeBool(bytes,";
        else if (type.equals("string"))
            return "JkTools.writeString(bytes,";
        else
            throw new Exception("type error");
    }

    /**
     * Java field type for a scalar; only string and bool are renamed, the other names already
     * match Java primitives.
     */
    public String getBaseVarClassJava(String type) {
        if (type.equals("string"))
            return "String";
        else if (type.equals("bool"))
            return "boolean";
        return type;
    }

    /**
     * Read expression for a scalar; bool is read as one byte and any nonzero value is true.
     */
    public String getBaseGetFunJava(String type) throws Exception {
        if (type.equals("byte"))
            return "bytes.get()";
        else if (type.equals("short"))
            return "bytes.getShort()";
        else if (type.equals("int"))
            return "bytes.getInt()";
        else if (type.equals("long"))
            return "bytes.getLong()";
        else if (type.equals("bool"))
            return "bytes.get()!=0";
        else if (type.equals("string"))
            return "JkTools.readString(bytes)";
        else
            throw new Exception("type error:" + type);
    }


    public void makeRspdJava(Element rootEl) {

        // A missing or non-numeric id attribute throws out to make, which then skips all remaining
        // files.
        int moduleID = Integer.parseInt(rootEl.getAttributeValue("id"));
        // Ids start at moduleID * 100 and dealLoopClass increments before use, so module 12
        // numbers its responders 1201, 1202 and so on.
        int propID = moduleID * 100;

        dealLoopClass((pvo) -> {
            pvo.className = pvo.className + "Rspd";
            // Arguments are positional and must follow the template's specifier order; paramsCode
            // still begins with a comma here, since only the C# builder strips it.
            String data = String.format(pvo.patten, pvo.className, pvo.className, pvo.paramsCode, pvo.index, pvo.importantTag, pvo.tobytesCode);
            try {
                ExcelPak.writeFile(serverCodePath + pvo.className + ".java", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, rootEl, "Responder", "config/pro_java_rspd.ini", propID, "java");
    }

    public void makeRqstJava(Element rootEl) {

        int moduleID = Integer.parseInt(rootEl.getAttributeValue("id"));
        int propID = moduleID * 100;
        // Requesters use the same base as responders, so in module 12 both sections start at 1201.
        dealLoopClass((pvo) -> {
            pvo.className = pvo.className + "Rqst";
            String data = String.format(pvo.patten, pvo.className, pvo.index, pvo.feildsCode, pvo.frombytesCode, pvo.tobytesCode);
            try {
                ExcelPak.writeFile(serverCodePath + pvo.className + ".java", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, rootEl, "Requester", "config/pro_java_rqst.ini", propID, "java");

    }

    public void makeVoJava(Element rootEl) {

        // Value classes are numbered from 1, but the index is not passed to this template.
        dealLoopClass((pvo) -> {
            String data = String.format(pvo.patten, pvo.className, pvo.feildsCode, pvo.frombytesCode, pvo.tobytesCode);
            try {
                ExcelPak.writeFile(serverCodePath + pvo.className + ".java", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, rootEl, "PVO", "config/pro_java_vo.ini", 0, "java");

    }


    /**
     * Only the first child named xmlNode is used; if there is none, get(0) throws and the section
     * is skipped with the error printed. The template is read in one call and decoded with the
     * platform default charset, and any exception stops the rest of the section while files
     * already written stay.
     */
    private void dealLoopClass(Consumer<ProtocolMakerVo> realDeal, Element rootEl, String xmlNode, String pattenFile, int startIndex, String lan) {
        try {
            List<Element> list = rootEl.getChildren(xmlNode).get(0).getChildren();
            FileInputStream patten = new FileInputStream(pattenFile);
            byte[] bytes = new byte[patten.available()];
            patten.read(bytes);
            patten.close();
            String pattenString = new String(bytes);

            for (Element element : list) {
                // Pre-increment makes the first element's index startIndex + 1.
                ++startIndex;
                ProtocolMakerVo protocolMakerVo = null;
                if (lan.equals("java")) {
                    protocolMakerVo = makeVoJavaBaseVo(element);
                } else {
                    protocolMakerVo = makeVoCsBaseVo(element);
                }

                protocolMakerVo.patten = pattenString;
                protocolMakerVo.className = element.getName();
                protocolMakerVo.index = startIndex;
                // A discard attribute with any value, even empty, makes the tag false; without it
                // the tag is true.
                protocolMakerVo.importantTag = element.getAttributeValue("discard") == null ? "true" : "false";
                realDeal.accept(protocolMakerVo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each child is a field named by its tag, typed by its type attribute, which must be present
     * or startsWith throws. Custom types use their own fromBytes and toBytes, arrays use JkTools
     * helpers with Collection fields, and scalars use primitive get and put calls: <hp
     * type="int"/> yields public int hp;, ,int hp, hp=bytes.getInt(); and bytes.putInt(hp);.
     */
    private ProtocolMakerVo makeVoJavaBaseVo(Element element) throws Exception {
        ProtocolMakerVo baseVo = new ProtocolMakerVo();
        List<Element> varList = element.getChildren();
        for (Element var : varList) {
            String type = var.getAttributeValue("type");
            String varName = var.getName();
            // Base types are recognised by prefix, so int[] and string[] also take the base-type
            // branch.
            if (!type.startsWith("byte") && !type.startsWith("short") && !type.startsWith("int") && !type.startsWith("long") && !type.startsWith("bool") && !type
                    .startsWith("string")) {
                if (type.endsWith("[]")) {
                    type = type.substring(0, type.length() - 2);
                    baseVo.feildsCode += "public Collection<" + type + ">" + varName + ";\n";
                    baseVo.paramsCode += ",Collection<" + type + ">" + varName;
                    baseVo.frombytesCode += varName + "=JkTools.readArray(bytes, " + type + ".class);\n";
                    baseVo.tobytesCode += "JkTools.writeArray(bytes, " + varName + ");\n";
                } else {
                    baseVo.feildsCode += "public  " + type + " " + varName + ";\n";
                    baseVo.paramsCode += "," + type + " " + varName;
                    baseVo.frombytesCode += varName + "=new " + type + "();\n" + varName + ".fromBytes(bytes);\n";
                    baseVo.tobytesCode += varName + ".toBytes(bytes);\n";
                }
            } else {
                if (type.endsWith("[]")) {
                    type = type.substring(0, type.length() - 2);
                    String bigClass = getBaseClassJava(type);
                    baseVo.feildsCode += "public Collection<" + bigClass + ">" + varName + ";\n";
                    baseVo.paramsCode += ",Collection<" + bigClass + ">" + varName;
                    baseVo.frombytesCode += varName + "=JkTools.readArray(bytes, " + bigClass + ".class);\n";
                    baseVo.tobytesCode += "JkTools.writeArray(bytes, " + varName + ");\n";
                } else {
                    baseVo.feildsCode += "public " + getBaseVarClassJava(type) + " " + varName + ";\n";
                    baseVo.paramsCode += "," + getBaseVarClassJava(type) + " " + varName;
                    baseVo.frombytesCode += varName + "=" + getBaseGetFunJava(type) + ";\n";
                    baseVo.tobytesCode += getBasePutFunJava(type) + varName + ");\n";
                }
            }
        }
        return baseVo;
    }

    public void makeRspdCs(Element rootEl) {

        // Same moduleID * 100 numbering and element order as the Java responders, so client and
        // server indices for a responder agree.
        int moduleID = Integer.parseInt(rootEl.getAttributeValue("id"));
        int propID = moduleID * 100;
        dealLoopClass((pvo) -> {
            pvo.className = pvo.className + "Rspd";
            String data = String.format(pvo.patten, pvo.className, pvo.index, pvo.feildsCode, pvo.frombytesCode);
            // Lines are appended, never reset here, so they gather responders from every XML file
            // in this run.
            regRspdClassString += "ss.regRspdClass(" + pvo.className + ".PRO_ID,typeof(" + pvo.className + "));\n";
            try {
                ExcelPak.writeFile(clientCodePath + pvo.className + ".cs", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, rootEl, "Responder", "config/pro_cs_rspd.ini", propID, "cs");
    }

    /**
     * Replaces every {0} in the template with the lines gathered by makeRspdCs, so it must run
     * after all files; regRspdClassString is null until make sets it, and replace then throws.
     */
    public static void makeRegRspdCmd() throws Exception {
        FileInputStream csFileModel = new FileInputStream("config/RegRspdClass.ini");
        byte[] bytes = new byte[csFileModel.available()];
        csFileModel.read(bytes);

        String csFileString = new String(bytes);
        csFileModel.close();

        ExcelPak.writeFile(clientCodePath + "RegRspdClassCmd.cs", csFileString.replace("{0}", regRspdClassString));
    }

    public void makeRqstCs(Element rootEl) {
        int moduleID = Integer.parseInt(rootEl.getAttributeValue("id"));
        int propID = moduleID * 100;

        dealLoopClass((pvo) -> {
            pvo.className = pvo.className + "Rqst";
            // The class name is passed twice, and paramsCode has no leading comma because
            // makeVoCsBaseVo stripped it.
            String data = String
                    .format(pvo.patten, pvo.className, pvo.index, pvo.className, pvo.paramsCode, pvo.importantTag, pvo.tobytesCode);
            try {
                ExcelPak.writeFile(clientCodePath + pvo.className + ".cs", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, rootEl, "Requester", "config/pro_cs_rqst.ini", propID, "cs");
    }

    public void makeVoCs(Element rootEl) {

        dealLoopClass((pvo) -> {
            String data = String.format(pvo.patten, pvo.className, pvo.feildsCode, pvo.frombytesCode);
            try {
                ExcelPak.writeFile(clientCodePath + pvo.className + ".cs", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, rootEl, "PVO", "config/pro_cs_vo.ini", 0, "cs");

    }

    /**
     * Same shapes as the Java builder, using List, bytes.readArray and writeArray, fromData and
     * writeValue for custom types. A base type starting with byte gets an s prefix, so byte
     * becomes sbyte and byte[] a List<sbyte>, while getBaseClassCs maps sbyte back to Byte for
     * readByte and writeByte.
     */
    private ProtocolMakerVo makeVoCsBaseVo(Element element) throws Exception {
        ProtocolMakerVo baseVo = new ProtocolMakerVo();
        List<Element> varList = element.getChildren();
        for (Element var : varList) {
            String type = var.getAttributeValue("type");
            String varName = var.getName();

            if (!type.startsWith("byte") && !type.startsWith("short") && !type.startsWith("int") && !type.startsWith("long") && !type.startsWith("bool") && !type
                    .startsWith("string")) {
                if (type.endsWith("[]")) {
                    type = type.substring(0, type.length() - 2);
                    baseVo.feildsCode += "public List<" + type + ">" + varName + ";\n";
                    baseVo.paramsCode += ",List<" + type + ">" + varName;
                    baseVo.frombytesCode += varName + "=bytes.readArray<" + type + ">();\n";
                    baseVo.tobytesCode += "bytes.writeArray(" + varName + ");\n";
                } else {
                    baseVo.feildsCode += "public " + type + " " + varName + ";\n";
                    baseVo.paramsCode += "," + type + " " + varName;
                    baseVo.frombytesCode += varName + "=new " + type + "();\n" + varName + ".fromData(bytes);\n";
                    baseVo.tobytesCode += "bytes.writeValue(" + varName + ");\n";
                }
            } else {
                if (type.startsWith("byte")) {
                    type = "s" + type;
                }
                if (type.endsWith("[]")) {
                    type = type.substring(0, type.length() - 2);
                    baseVo.feildsCode += "public List<" + type + ">" + varName + ";\n";
                    baseVo.paramsCode += ",List<" + type + ">" + varName;
                    baseVo.frombytesCode += varName + "=bytes.readArray< " + type + ">();\n";
                    baseVo.tobytesCode += "bytes.writeArray(" + varName + ");\n";
                } else {

                    baseVo.feildsCode += "public " + type + " " + varName + ";\n";
                    baseVo.paramsCode += "," + type + " " + varName;
                    baseVo.frombytesCode += varName + "=bytes.read" + getBaseClassCs(type) + "();\n";
                    baseVo.tobytesCode += "bytes.write" + getBaseClassCs(type) + "(" + varName + ");\n";

                }

            }
        }
        // Drops the comma before the first parameter: ,int a,string b becomes int a,string b; with
        // no fields the string stays empty.
        if (baseVo.paramsCode.startsWith(",")) {
            baseVo.paramsCode = baseVo.paramsCode.substring(1);
        }

        return baseVo;
    }

    /**
     * Both output directories are deleted with all contents first, so only regenerated files
     * remain. If tablePath is not a readable directory, list returns null, the loop throws, and
     * the error is printed without makeRegRspdCmd running.
     */
    public static void make(String tablePath, String serverCodePath, String clientCodePath) {
        ProtocolMaker.tablePath = tablePath;
        ProtocolMaker.clientCodePath = clientCodePath;
        ProtocolMaker.serverCodePath = serverCodePath;

        System.setProperty("file.encoding", "utf-8");

        deleteDir(new File(clientCodePath));
        deleteDir(new File(serverCodePath));

        File f = new File(tablePath);
        String[] tables = f.list(new XmlFileFilter());
        // Reset once per run, before any file, so registrations accumulate over all files.
        regRspdClassString = "";
        try {
            new File(serverCodePath).mkdirs();
            new File(clientCodePath).mkdirs();
            for (String xmlFile : tables) {
                System.out.println("packing..." + tablePath + xmlFile);
                Document doc = builder.build(new File(tablePath + xmlFile));

                Element rootEl = doc.getRootElement();

                // A new instance per generator is enough, since all shared state is static.
                new ProtocolMaker().makeRqstJava(rootEl);
                new ProtocolMaker().makeRspdJava(rootEl);
                new ProtocolMaker().makeVoJava(rootEl);
                new ProtocolMaker().makeRqstCs(rootEl);
                new ProtocolMaker().makeRspdCs(rootEl);
                new ProtocolMaker().makeVoCs(rootEl);

            }

            makeRegRspdCmd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void main(String[] args) {
        ProtocolMaker.make("/Users/builder/project/plan/protocol/", "/Users/builder/project/plan/java_code/protocol/", "/Users/builder/project/client/Main/Assets/protocol/");
    }

    /**
     * Deletes depth-first, children before the directory, and returns false at the first entry
     * that cannot be deleted, leaving later entries in place; a path that does not exist also
     * returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

}
