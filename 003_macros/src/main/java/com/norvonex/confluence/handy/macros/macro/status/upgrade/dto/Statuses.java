/*
 * Wraps a mutable list of Status objects, filled from status entities, from DTOs or with a single
 * placeholder id. Entity and DTO sources go through add, which builds each Status from id, name
 * and colours.
 */
package com.norvonex.confluence.handy.macros.macro.status.upgrade.dto;

import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Deprecated
public class Statuses {

    private List<Status> statuses = new ArrayList<>();

    public Statuses() {
    }

    public Statuses(Long id) {
        this();
        statuses.add(new Status(id));
    }

    /**
     * Unlike Status(StatusEntity), the text colour is passed on raw, so a null stays null in the
     * Status, though its textColorEmpty flag is still true.
     */
    public Statuses(StatusEntity[] statusEntities) {
        this();
        for (StatusEntity status : statusEntities) {
            add((long) status.getID(),
                    status.getName(),
                    status.getBackgroundColor(),
                    status.getTextColor());
        }
    }

    public Statuses(Collection<StatusDto> statusesDto) {
        this();
        statusesDto.forEach(status -> add((long) status.getId(),
                status.getName(),
                status.getBackgroundColor(),
                status.getTextColor()));
    }


    /**
     * The given list is stored as is and replaces the old one, so later add calls write into it.
     */
    public void setStatuses(List<Status> statuses) {
        this.statuses = statuses;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public void add(Long id, String title, String bgColour, String textColour) {
        statuses.add(new Status(id, title, bgColour, textColour));
    }
}
