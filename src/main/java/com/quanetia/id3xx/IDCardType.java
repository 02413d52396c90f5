package com.quanetia.id3xx;

/**
 * <p>type of id card</p>
 */
public class IDCardType {
	/**
	 * sdtReadCardExt returns these values and readCard puts them in the JSON's cardType, so they
	 * must not change.
	 */
	public final static int TYPE_CARD_SFZ = 0x0001;
	public final static int TYPE_CARD_PRP = 0x0002;
	public final static int TYPE_CARD_GAT = 0x0003;  
}
