// Stand-in for a published sample dial that no registry serves, written from DialogDimmer's use.
package com.mindtherobot.samples.dialview;

import java.util.ArrayList;
import java.util.List;

/**
 * The position of a dial in nicks, from 0 to totalNicks - 1; one full turn is nicksPerRound.
 */
public class DialModel
{
    public interface Listener
    {
        void onDialPositionChanged(DialModel sender, int position);
    }

    private final List<Listener> listeners = new ArrayList<Listener>();
    private int position;
    private int nicksPerRound = 1;
    private int totalNicks = 1;

    public void reset(int position, int nicksPerRound, int totalNicks)
    {
        this.nicksPerRound = nicksPerRound;
        this.totalNicks = totalNicks;
        this.position = clamp(position);
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public int getPosition()
    {
        return position;
    }

    public int getNicksPerRound()
    {
        return nicksPerRound;
    }

    /**
     * Turns the dial by nicks (negative: back), stopping at either end; listeners hear of a
     * change only.
     */
    public void rotate(int nicks)
    {
        int p = clamp(position + nicks);
        if (p != position) {
            position = p;
            for (Listener l : listeners) {
                l.onDialPositionChanged(this, position);
            }
        }
    }

    private int clamp(int p)
    {
        return Math.max(0, Math.min(totalNicks - 1, p));
    }
}
