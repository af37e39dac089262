package game.item;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 物品: 药品(1), 仙术(3), 装备(6)等, 从i.dat的物品数据读取
 */
public final class SkillItem {

	/** 物品类型: 1药品, 3仙术, 6装备 */
	public int type = 0;
	public int id = -1;
	public String name = null;
	public int price = 0;
	/** 装备所属角色的spriteId */
	public int roleSpriteId = -1;
	/** 药品: 回复生命; 装备: 攻击力加成 */
	public int hpOrAttack = 0;
	/** 药品: 回复法力; 装备: 防御力加成 */
	public int mpOrDefense = 0;
	/** 仙术: 消耗法力 */
	public int mpCost = 0;
	/** 仙术: 附加伤害 */
	public int power = 0;

	public SkillItem(int type) {
		this.type = type;
	}

	/**
	 * 物品数据: short id, UTF名字, short价格, short所属角色, short hpOrAttack, short mpOrDefense,
	 * short法力消耗, short威力
	 */
	public final void load(DataInputStream stream) throws IOException {
		this.id = stream.readShort();
		this.name = stream.readUTF();
		this.price = stream.readShort();
		this.roleSpriteId = stream.readShort();
		this.hpOrAttack = stream.readShort();
		this.mpOrDefense = stream.readShort();
		this.mpCost = stream.readShort();
		this.power = stream.readShort();
	}
}
