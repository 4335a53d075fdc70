/*
 * Holds the inputs for one item search. They are a keyword, six flags saying which model and paper
 * fields the keyword is matched against, and a page number. SearchModelDb reads these to choose
 * between advanced, item type and quick search. DBPFEntityUtility fills them back in from a search
 * URL. With no flags set, an empty keyword means list all items and a non-empty one means quick
 * search.
 */
package jp.fentania.dbpfclient.dynamicbrain.entities;

public class DBPFSearchEntity implements DBPFEntity{
    private static final int QUICK_SEARCH = 0;
    private static final int ADVANCED_SEARCH = 1;
    private static final int ITEMTYPE_SEARCH = 2;
        
    /**
     * Starts empty, which selects the item type listing when no flag is set.
     */
    private String keyword = "";    

    /**
     * Each flag adds its own field to an advanced search; setting any one of them switches the
     * search to advanced.
     */
    private boolean modelIdIsTarget = false;
    private boolean modelNameIsTarget = false;
    private boolean modelCreatorIsTarget = false;
    private boolean modelDiscriptionIsTarget = false;
    private boolean paperAuthorsIsTarget = false;
    private boolean paperTitleIsTarget = false;
    
    /**
     * One-based, sent as the page parameter, and starts at the first page.
     */
    private int curpage = 1;
    
    public DBPFSearchEntity() {                
    }
    
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public boolean isModelCreatorTargeted() {
        return modelCreatorIsTarget;
    }

    public void setModelCreator(boolean target) {
        this.modelCreatorIsTarget = target;
    }

    public boolean isModelDiscriptionTargeted() {
        return modelDiscriptionIsTarget;
    }

    public void setModelDiscription(boolean target) {
        this.modelDiscriptionIsTarget = target;
    }

    public boolean isModelIdTargeted() {
        return modelIdIsTarget;
    }

    public void setModelId(boolean target) {
        this.modelIdIsTarget = target;
    }

    public boolean isModelNameTargeted() {
        return modelNameIsTarget;
    }

    public void setModelName(boolean target) {
        this.modelNameIsTarget = target;
    }

    public boolean isPaperAuthorsTargeted() {
        return paperAuthorsIsTarget;
    }

    public void setPaperAuthors(boolean target) {
        this.paperAuthorsIsTarget = target;
    }

    public boolean isPaperTitleTargeted() {
        return paperTitleIsTarget;
    }

    public void setPaperTitle(boolean target) {
        this.paperTitleIsTarget = target;
    }
    
    public void setCurrentPage(int page) {
        curpage = page;
    }
    
    public int getCurrentPage() {
        return curpage;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.ENTITY_SEARCH;
    }
}
