package com.beloo.widget.chipslayoutmanager.gravity;

/**
 * Stand-in for ChipsLayoutManager (not served): gives the gravity of the chip at a position,
 * which decides where a chip lower than its row sits in it (top, centre or bottom).
 */
public interface IChildGravityResolver {

    int getItemGravity(int position);
}
