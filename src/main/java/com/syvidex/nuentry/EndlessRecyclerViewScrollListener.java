/*
 * Keeps three values between scroll callbacks: pages requested, the row count last seen and
 * whether a request is pending. Each callback compares the current count with the last one to end
 * or reset a request before deciding whether to ask again.
 */
package com.syvidex.nuentry;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within a few rows of its end. A request is
 * made once per page: the next one waits until the list has grown, and a list that shrinks (a new
 * search) starts the paging again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many rows before the end the next page is asked for
     */
    private static final int VisibleThreshold = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // After a reset, currentPage is back to 0, so the next request is numbered page 1.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            loading = false;
        }
        // A pending request ends only when rows were added. If a load adds none, no further
        // request is made until the list grows or shrinks.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
        }
        previousTotalItemCount = totalItemCount;

        // With 20 rows and row 15 last visible, 15 + 5 >= 20 asks for page 1. After the load
        // brings 40 rows, row 16 last visible gives 21 < 40, so nothing happens. An empty list
        // never asks.
        if (!loading && totalItemCount > 0 && lastVisibleItemPosition + VisibleThreshold >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    /**
     * Called on the main thread with the number of the page asked for (1 for the first extra
     * page) and the number of rows shown so far.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
