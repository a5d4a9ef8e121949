/*
 * Builds the paging parameters page and size; PageForm(3) sends page=3 and size=10.
 */
package com.vallenix.android.common.network.form;

/**
 * Form of a paged list: page (from 0) and size.
 */
public class PageForm extends BaseForm {
    /**
     * Page size used when only a page number is given.
     */
    private static final int DEFAULT_SIZE = 10;
    private static final String PARAM_PAGE = "page";
    private static final String PARAM_SIZE = "size";

    public PageForm(int page) {
        this(page, DEFAULT_SIZE);
    }

    public PageForm(int page, int size) {
        addParam(PARAM_PAGE, page);
        addParam(PARAM_SIZE, size);
    }
}
