/*
 * Indexes items by their projected points so that a rectangle search only visits nodes whose
 * bounds meet that rectangle. add checks the root bounds once, then insert walks down through
 * childFor to a leaf. A leaf that passes its item limit splits and puts its items into four
 * children. search gathers items from leaves, taking a whole leaf at once when it lies fully
 * inside the search rectangle.
 */
package com.jalberix.wialon_client.utils.maps.clustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A quad tree of items placed by their points. A node holds up to MAX_ELEMENTS items, then splits
 * into four children (unless it is MAX_DEPTH deep). Items outside the tree's bounds are ignored.
 */
public class PointQuadTree<T extends PointQuadTree.Item> {

    public interface Item {
        Point getPoint();
    }

    private static final int MAX_ELEMENTS = 50;
    private static final int MAX_DEPTH = 40;

    private final Bounds mBounds;
    private final int mDepth;
    private List<T> mItems;
    /**
     * Null until the node splits; then the items live in the children.
     */
    private List<PointQuadTree<T>> mChildren;

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY), 0);
    }

    private PointQuadTree(Bounds bounds, int depth) {
        mBounds = bounds;
        mDepth = depth;
    }

    public void add(T item) {
        Point point = item.getPoint();
        if (mBounds.contains(point)) {
            insert(point, item);
        }
    }

    private void insert(Point point, T item) {
        if (mChildren != null) {
            childFor(point).insert(point, item);
            return;
        }
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.add(item);
        // A leaf splits on its 51st item. At depth 40 it keeps growing instead, which stops
        // endless splitting when many items share one point.
        if (mItems.size() > MAX_ELEMENTS && mDepth < MAX_DEPTH) {
            split();
        }
    }

    private PointQuadTree<T> childFor(Point point) {
        // Points on a midline go to the higher child: y equal to midY picks child 2 or 3, and x
        // equal to midX picks child 1 or 3.
        if (point.y < mBounds.midY) {
            return mChildren.get(point.x < mBounds.midX ? 0 : 1);
        }
        return mChildren.get(point.x < mBounds.midX ? 2 : 3);
    }

    private void split() {
        mChildren = new ArrayList<>(4);
        mChildren.add(new PointQuadTree<T>(new Bounds(mBounds.minX, mBounds.midX, mBounds.minY, mBounds.midY), mDepth + 1));
        mChildren.add(new PointQuadTree<T>(new Bounds(mBounds.midX, mBounds.maxX, mBounds.minY, mBounds.midY), mDepth + 1));
        mChildren.add(new PointQuadTree<T>(new Bounds(mBounds.minX, mBounds.midX, mBounds.midY, mBounds.maxY), mDepth + 1));
        mChildren.add(new PointQuadTree<T>(new Bounds(mBounds.midX, mBounds.maxX, mBounds.midY, mBounds.maxY), mDepth + 1));

        // mChildren is already set, so each reinsert goes down to a child. Dropping mItems leaves
        // this node with no items of its own.
        List<T> items = mItems;
        mItems = null;
        for (T item : items) {
            insert(item.getPoint(), item);
        }
    }

    /**
     * Returns the items whose points lie within the bounds.
     */
    public Collection<T> search(Bounds searchBounds) {
        List<T> results = new ArrayList<>();
        search(searchBounds, results);
        return results;
    }

    private void search(Bounds searchBounds, Collection<T> results) {
        if (!mBounds.intersects(searchBounds)) {
            return;
        }
        if (mChildren != null) {
            for (PointQuadTree<T> child : mChildren) {
                child.search(searchBounds, results);
            }
        } else if (mItems != null) {
            // A leaf lying wholly inside the search rectangle is added without testing each of its
            // points.
            if (searchBounds.contains(mBounds)) {
                results.addAll(mItems);
            } else {
                for (T item : mItems) {
                    if (searchBounds.contains(item.getPoint())) {
                        results.add(item);
                    }
                }
            }
        }
    }
}
