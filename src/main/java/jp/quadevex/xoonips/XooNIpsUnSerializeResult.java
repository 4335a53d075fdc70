/*
 * Holds an unserialized value paired with an int in public fields.
 */
package jp.quadevex.xoonips;

class XooNIpsUnSerializeResult {
	public Object value;
	public int hv;
	public XooNIpsUnSerializeResult(){
	}
	public XooNIpsUnSerializeResult(Object value,int hv){
		this.value=value;
		this.hv = hv;
	}
}
