package br.com.calmenia.calmenia.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps a list adapter and inserts a title row before given positions of its list. The wrapped
 * adapter always receives positions in its own list, so its listeners can index that list.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = Integer.MIN_VALUE;

    private final Context context;
    private final int sectionResourceId;
    private final int textResourceId;
    private final RecyclerView.Adapter baseAdapter;
    private Section[] sections = new Section[0];
    // Sections that fall inside the wrapped list, by position, with their row in this adapter.
    private final List<Section> visiveis = new ArrayList<>();

    /**
     * Section rows are inflated from sectionResourceId and their title goes in the TextView
     * textResourceId. Changes in the wrapped adapter refresh the whole list.
     */
    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView.Adapter baseAdapter) {
        this.context = context;
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;

        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                atualizar();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                atualizar();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                atualizar();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                atualizar();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                atualizar();
            }
        });
    }

    /**
     * A section starts at firstPosition of the wrapped list.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    public void setSections(Section[] sections) {
        this.sections = sections.clone();
        Arrays.sort(this.sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition < b.firstPosition ? -1 : (a.firstPosition == b.firstPosition ? 0 : 1);
            }
        });
        atualizar();
    }

    /**
     * Sections past the end of the wrapped list are hidden, so a shrunken list has no empty
     * titles at its end.
     */
    private void atualizar() {
        visiveis.clear();
        for (Section section : sections) {
            if (section.firstPosition < baseAdapter.getItemCount()) {
                section.sectionedPosition = section.firstPosition + visiveis.size();
                visiveis.add(section);
            }
        }
        notifyDataSetChanged();
    }

    private Section secaoEm(int position) {
        for (Section section : visiveis) {
            if (section.sectionedPosition == position) return section;
        }
        return null;
    }

    /**
     * Position in the wrapped list of a row that is not a section.
     */
    private int posicaoBase(int position) {
        int offset = 0;
        for (Section section : visiveis) {
            if (section.sectionedPosition < position) offset++;
        }
        return position - offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = secaoEm(position);
        if (section != null) {
            ((SectionViewHolder) holder).title.setText(section.title);
        } else {
            baseAdapter.onBindViewHolder(holder, posicaoBase(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return secaoEm(position) != null ? SECTION_TYPE : baseAdapter.getItemViewType(posicaoBase(position));
    }

    @Override
    public int getItemCount() {
        return baseAdapter.getItemCount() + visiveis.size();
    }
}
