/*
 * Stand-in for the gateway host's base of detail services, holding the paging state that the host
 * reads between the pages of one query.
 */
package kd.ebg.aqap.business.detail.atomic;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractDetailImpl implements IDetail {
    private String currentPage;
    private boolean lastPage;

    public boolean isSupportPage() {
        return false;
    }
}
