package jp.quadevex.xoonips;

/**
 * アイテムの簡単な情報のみを持つクラスです。
 * 
 * XooNIpsSimpleItemからさらに情報を取得するにはセッションが切れていてはなりません。
 * @see XooNIpsSession#close()
 */
public class XooNIpsSimpleItem{
	
	/**
	 * The session is kept so getDetail can fetch the full item later.
	 */
	private XooNIpsSession session;
	private int itemid;
	private XooNIpsItemType itemType;
	private String title;
	private String text;
	
	XooNIpsSimpleItem(XooNIpsSession session,int itemid,XooNIpsItemType itemType, String title, String text){
		this.session = session;
		this.itemid  = itemid;
		this.itemType = itemType;
		this.title = title;
		this.text = text;
	}	

	/**
	 * アイテムのIDを取得します。
	 * @return アイテムのID
	 */
	public int getItemID(){
		return itemid;
	}
	/**
	 * アイテムのタイプを取得します。
	 * @return アイテムのタイプ
	 * @see XooNIpsItemType
	 */
	public XooNIpsItemType getItemType(){
		return itemType;
	}
	/**
	 * アイテムのタイトルを取得します。
	 * @return アイテムのタイトル
	  */
	public String getTitle(){
		return title;
	}
	/**
	 * アイテムに登録されたテキストを取得します。
	 * @return アイテムの簡単な内容
	  * @see XooNIpsSearchResult#addResult
	  * @see XooNIpsSearchResult
	  * 
	  */
	public String getText(){
		return text;
	}
	/**
	 * 完全なアイテムの情報を取得します。
	 * @return 完全なアイテムの情報を持つXooNIpsItem
	 * @see Exception
	 * @see XooNIpsException
	 */
	public XooNIpsItem getDetail() throws Exception, XooNIpsException {
		return session.getXooNIpsItem(itemid);
	}
}
