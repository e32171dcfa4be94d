/* Stand-in for the host platform: the order of a list. */
package kd.bos.list;

public class ListFilterParameter {

    private String orderBy;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
