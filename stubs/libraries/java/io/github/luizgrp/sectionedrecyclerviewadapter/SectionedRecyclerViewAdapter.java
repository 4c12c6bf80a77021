// Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter):
// its SectionedRecyclerViewAdapter, a RecyclerView adapter made of sections. Written for this app.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows its sections one after another, in the order they were added. Each section contributes
 * its header (if any), its item rows and its footer (if any). Counts are asked of the sections
 * every time, so notifyDataSetChanged() after a section's data changed shows the new rows.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int KIND_HEADER = 0;
    private static final int KIND_ITEM = 1;
    private static final int KIND_FOOTER = 2;
    private static final int KINDS = 3;

    private final List<StatelessSection> sections = new ArrayList<>();
    // Parallel to sections: each section's layout group. A view type is group * KINDS + kind.
    private final List<Integer> sectionGroups = new ArrayList<>();
    // Index = group. Sections of the same class with the same layouts share a group, so their
    // view holders can be recycled between them (also after removeAllSections()); sections that
    // differ in class or layouts never share view holders.
    private final List<List<Object>> groups = new ArrayList<>();

    public SectionedRecyclerViewAdapter() {
    }

    /** Adds a section after the existing ones. */
    public void addSection(StatelessSection section) {
        List<Object> group = Arrays.<Object>asList(section.getClass(), section.headerResourceId,
                section.footerResourceId, section.itemResourceId);
        int index = groups.indexOf(group);
        if (index < 0) {
            groups.add(group);
            index = groups.size() - 1;
        }
        sections.add(section);
        sectionGroups.add(index);
    }

    public void removeAllSections() {
        sections.clear();
        sectionGroups.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections) {
            count += rowCount(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Row row = findRow(position);
        return sectionGroups.get(row.sectionIndex) * KINDS + row.kind;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any current section of the group can create the view holder.
        int index = sectionGroups.indexOf(viewType / KINDS);
        if (index < 0) {
            throw new IllegalStateException("No section for view type " + viewType);
        }
        StatelessSection section = sections.get(index);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType % KINDS) {
            case KIND_HEADER:
                return section.getHeaderViewHolder(inflater.inflate(section.headerResourceId, parent, false));
            case KIND_FOOTER:
                return section.getFooterViewHolder(inflater.inflate(section.footerResourceId, parent, false));
            default:
                return section.getItemViewHolder(inflater.inflate(section.itemResourceId, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = findRow(position);
        StatelessSection section = sections.get(row.sectionIndex);
        switch (row.kind) {
            case KIND_HEADER:
                section.onBindHeaderViewHolder(holder);
                break;
            case KIND_FOOTER:
                section.onBindFooterViewHolder(holder);
                break;
            default:
                section.onBindItemViewHolder(holder, row.offset);
                break;
        }
    }

    /**
     * Rows of one section. getContentItemsTotal() is called before the footer flag is read,
     * because a section may set the flag from inside it.
     */
    private static int rowCount(StatelessSection section) {
        int items = section.getContentItemsTotal();
        return (section.hasHeader() ? 1 : 0) + items + (section.hasFooter() ? 1 : 0);
    }

    private Row findRow(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            StatelessSection section = sections.get(i);
            int items = section.getContentItemsTotal();
            int header = section.hasHeader() ? 1 : 0;
            int footer = section.hasFooter() ? 1 : 0;
            int end = start + header + items + footer;
            if (position < end) {
                int offset = position - start;
                if (offset < header) {
                    return new Row(i, KIND_HEADER, 0);
                }
                offset -= header;
                if (offset < items) {
                    return new Row(i, KIND_ITEM, offset);
                }
                return new Row(i, KIND_FOOTER, 0);
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Position " + position + ", item count " + start);
    }

    private static final class Row {

        final int sectionIndex;
        final int kind;
        final int offset;

        Row(int sectionIndex, int kind, int offset) {
            this.sectionIndex = sectionIndex;
            this.kind = kind;
            this.offset = offset;
        }
    }
}
