/*
 * Holds one page of results together with the total item count and the page size, from which the
 * number of pages is derived.
 */
package com.melnovan.mynt.api.model;

public class PageModel<T> {

    private T data;

    private int count;
    private int pageSize;

    public PageModel() {
    }

    public PageModel(T data, int count, int pageSize) {
        this.data = data;
        this.count = count;
        this.pageSize = pageSize;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Ceiling division: count 25 with pageSize 10 gives 24/10+1 = 3, and count 0 gives (-1)/10+1 =
     * 0+1 = 1 because Java truncates toward zero. A pageSize of 0, as left by the no-argument
     * constructor, throws ArithmeticException.
     */
    public int getTotalPage() {
        return (this.count-1)/this.pageSize+1;
    }
}
