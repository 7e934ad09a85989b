// Stand-in for the AndroidSwipeLayout library's BaseSwipeAdapter (com.daimajia.swipe.adapters): a
// list adapter whose rows hold a SwipeLayout. Subclasses make a row in generateView and bind it in
// fillValues; in Single mode opening one row's layout closes the others.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final List<SwipeLayout> layouts = new ArrayList<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
            SwipeLayout layout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            if (layout != null) {
                layouts.add(layout);
                layout.setOnOpenListener(new SwipeLayout.OnOpenListener() {
                    @Override
                    public void onOpen(SwipeLayout opened) {
                        if (mode == Attributes.Mode.Single) {
                            for (SwipeLayout other : layouts) {
                                if (other != opened) {
                                    other.close();
                                }
                            }
                        }
                    }
                });
            }
        } else {
            // A reused row always comes back closed here, while the library's adapter remembers
            // which positions are open and reopens a reused row whose new position was left open.
            SwipeLayout layout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            if (layout != null) {
                layout.close();
            }
        }
        fillValues(position, view);
        return view;
    }
}
