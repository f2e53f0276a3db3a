/**
 * Equipment subtype codes 0 to 8, matched against column 6 in MakeEquipExcel.
 */
public class PropSubTypeEnum{

	public static final byte EQUIP_HEAD = 0; //头盔
	public static final byte EQUIP_CHEST = 1; //衣服
	public static final byte EQUIP_MAIN = 2; //主手
	public static final byte EQUIP_SUB = 3; //副手
	public static final byte EQUIP_RING = 4; //戒指
	public static final byte EQUIP_GLOVE = 5;//护手
	public static final byte EQUIP_NCEK = 6;//项链
	public static final byte EQUIP_BOOTS = 7; //靴子
	public static final byte EQUIP_BELT = 8; //腰带

}
