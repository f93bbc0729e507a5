package com.weldenix.activity.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Node in a project tree whose visible order is a pre-order walk that skips the children of
 * collapsed nodes.
 */
public class ProjectTreeItem {

    public static final int MAX_LEVEL = 3;
    private int id;
    private String name;
    private int type;
    private int level = 0;
    private boolean isExpanded = true;
    private ProjectTreeItem parent = null;
    private List<ProjectTreeItem> children = new ArrayList<>();

    public ProjectTreeItem() {
    }

    public ProjectTreeItem(int id, String name, int entryType, boolean isDone) {
        this.id = id;
        this.name = name;
        this.type = entryType;
        this.level = 0;
        this.isExpanded = true;
        this.parent = null;
        this.children = new ArrayList<>();
        this.mIsDone = isDone;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<ProjectTreeItem> getChildren() {
        return children;
    }

    /**
     * Level is set once, from the parent's level at the time of adding. Nodes at level MAX_LEVEL
     * (3) or deeper start collapsed.
     */
    public void addChild(ProjectTreeItem item) {
        children.add(item);
        item.parent = this;
        item.level = item.parent.level + 1;
        if (item.level >= MAX_LEVEL) {
            item.isExpanded = false;
        }
    }

    /**
     * The count includes the node itself plus its visible descendants. Callers in this class pass
     * true.
     */
    public int getFamilyCount(boolean expandedOnly) {
        return countChildren(this, expandedOnly);
    }

    public int countChildren(ProjectTreeItem obj, boolean expandedOnly) {
        // this might actually be pretty inefficient with the recursion, it's probably best to just
        // maintain a property that keeps track of the current, rather than doing a search
        // every time.

        // it will also be more efficient to have a booleans tracking whether or not the object
        // being checked (node)'s ancestors are expanded or collapsed, this way we don't have
        // to recurse up the tree to determine if the node we are counting should actually
        // be counted.

        int count = 1;

        if (expandedOnly == true) {
            if (obj.isExpanded) {
                for (ProjectTreeItem child : obj.children) {
                    count += countChildren(child, expandedOnly);
                }
            }
        }

        return count;
    }

    // Returns the item at the given position among the visible items of this tree
    public ProjectTreeItem get(int i) {
        return this.find(this, i, 0);
    }

    /**
     * count is the visible index of current, with the root at 0. For example, if the root has A
     * with two visible children and then B, A is 1, its children are 2 and 3, and B is 1 + 3 = 4.
     */
    private ProjectTreeItem find(ProjectTreeItem current, int findIndex, int count) {
        ProjectTreeItem result = null;

        // found it
        if (count == findIndex) {
            return current;
        }

        // we need to search, but only if we're expanded.
        if (current.isExpanded) {

            ProjectTreeItem previousNode = null;

            for (ProjectTreeItem item : current.getChildren()) {

                // Go through the siblings, return if we found it
                if (previousNode != null) {
                    // The next sibling's index is the previous sibling's index plus that sibling's
                    // whole visible family.
                    count += previousNode.getFamilyCount(true);
                } else {
                    count += 1;
                }

                result = find(item, findIndex, count);
                previousNode = item;

                if (result != null) {
                    return result;
                }

                // just make sure we still have some siblings to check
                if (count >= findIndex) {
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    public ProjectTreeItem getParent() {
        return parent;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    private boolean mIsDone;

    public boolean isFirstChild() {
        // The root is never a first child.
        if (parent == null) {
            return false;
        }
        if (parent.getChildren().size() > 0) {
            if (parent.getChildren().get(0).equals(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object item) {
        ProjectTreeItem tmpItem = (ProjectTreeItem) item;
        return this.id == tmpItem.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Expands the whole subtree, including nodes at or beyond MAX_LEVEL that started collapsed.
     */
    public void setExpanded() {
        setAllExpanded(this);
    }

    private void setAllExpanded(ProjectTreeItem item) {
        item.isExpanded = true;
        for (ProjectTreeItem child : item.children) {
            setAllExpanded(child);
        }
    }

    public ProjectTreeItem getById(int id) {
        return findById(this, id);
    }

    /**
     * Depth-first, checking the node before its children. Returns the first match in pre-order, or
     * null.
     */
    private ProjectTreeItem findById(ProjectTreeItem current, int id) {
        // this treeitem is the one we're looking for:
        if (current.id == id) {
            return current;
        }

        // search children
        ProjectTreeItem keep = null;
        for (ProjectTreeItem child : current.children) {
            keep = findById(child, id);
            if (keep != null) {
                return keep;
            }
        }

        // found nothing
        return null;
    }

    public boolean isLastChild() {
        // The root is never a last child.
        if (parent == null) {
            return false;
        }
        int numberOfSiblings = parent.getChildren().size();

        if (numberOfSiblings > 0) {
            if (parent.getChildren().get(numberOfSiblings - 1).equals(this)) {
                return true;
            }
        }
        return false;
    }

    public int getMoreItems() {
        return countMoreItems(this);
    }

    /**
     * Each collapsed node at MAX_LEVEL that has children counts as 1, however many descendants it
     * hides. The count does not recurse below such a node.
     */
    public int countMoreItems(ProjectTreeItem item) {
        if (item.getLevel() == MAX_LEVEL && !item.isExpanded() && item.children.size() > 0) {
            return 1;
        }

        int count = 0;

        for (ProjectTreeItem child : item.children) {
            count += countMoreItems(child);
        }

        return count;
    }
}
