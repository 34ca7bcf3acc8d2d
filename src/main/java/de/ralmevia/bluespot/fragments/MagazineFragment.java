/*
 * Shows one magazine as a grid of tiles, with cell counts taken from the magazine's maximum height
 * and width. The magazine travels through the argument bundle into onCreate, and onCreateView
 * builds a tile adapter from its layout tiles. A tile click maps the position back to a tile and
 * asks the hosting MagazineActivity to open that tile's associated article.
 */
package de.ralmevia.bluespot.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.MagazineActivity;
import de.ralmevia.bluespot.adapters.MagazineTileAdapter;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.MagazineTile;
import de.ralmevia.bluespot.layout.VerticalGridView;

/** Fragment with a bluespot Magazine **/
public class MagazineFragment extends Fragment implements VerticalGridView.OnTileClickListener,
        VerticalGridView.OnIssueListClickListener {
    
    private static final String TAG = MagazineFragment.class.getSimpleName();
    
    private Magazine magazine;
    private VerticalGridView grid;
    private MagazineTileAdapter tileAdapter;
    
    /**
     * Stored in the arguments so the framework can rebuild the fragment with the same magazine.
     */
    public static MagazineFragment newInstance(Magazine magazine) {
        MagazineFragment f = new MagazineFragment();
        
        Bundle args = new Bundle();
        args.putSerializable("magazine", magazine);
        f.setArguments(args);
        
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        magazine = (Magazine) getArguments().getSerializable("magazine");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_magazine, container, false);
        
        grid = (VerticalGridView) v.findViewById(R.id.grid_view);
        grid.setCellCount(magazine.getMaxHeight(), magazine.getMaxWidth());
        Log.d(TAG, "magazine max width=" + magazine.getMaxWidth() + ", maxHeight="
                + magazine.getMaxHeight());
        grid.setOnTileClickListener(this);
        grid.setIssueListClickListener(this);
        
        BluespotContext bluespotContext = ((MagazineActivity) getActivity()).getBluespotContext();
        
        // Because onDestroyView clears tileAdapter, a new adapter is built each time the view is
        // created; a null magazine leaves the grid without an adapter.
        if (tileAdapter == null && magazine != null) {
            tileAdapter = new MagazineTileAdapter(getActivity(), bluespotContext,
                    magazine.magazineLayoutTiles, magazine);
            grid.setAdapter(tileAdapter);
        }
        
        return v;
    }
    
    /**
     * Only replaces the field: the current grid keeps its adapter until the view is created again,
     * while onTileClick already passes the new magazine.
     */
    public void update(Magazine magazine) {
        this.magazine = magazine;
    }
    
    @Override
    public void onIssueListClick() {
        ((MagazineActivity) getActivity()).goToIssueList();
    }
    
    @Override
    public void onTileClick(int position) {
        // The position indexes the adapter, so the article id comes from the adapter's tile data.
        MagazineTile tile = (MagazineTile) tileAdapter.getItem(position);
        ((MagazineActivity) getActivity()).goToArticle(magazine, tile.associatedArticleId);
    }
    
    @Override
    public void onDestroyView() {
        // Drops the view-bound references so they are not held while the fragment outlives its
        // view, and forces the next onCreateView to build a fresh adapter.
        super.onDestroyView();
        grid = null;
        tileAdapter = null;
    }
    
}
