/*
 * Shows a fuel tank image with a percentage label for one of three fixed levels. bindView finds
 * the label and image, and update picks both the drawable and the text from fuelLevel. Changing
 * the level with setFuelLevel shows only after the next update.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class FuelTankConfig extends BaseConfig {


    /**
     * Each level maps to one drawable and one fixed label in update.
     */
    public enum FuelLevel {
        OneThird,
        TwoThirds,
        Full
    };


    protected FontTextView labelTextView;
    protected ImageView imageView;

    /**
     * Must not be null when a visible row is updated, since a switch on a null enum throws
     * NullPointerException.
     */
    protected FuelLevel fuelLevel;

    public FuelTankConfig(String newKey,  FuelLevel newFuelLevel) {
        super(newKey);
        fuelLevel = newFuelLevel;
    }

    @Override
    public View inflate(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        return layoutInflater.inflate(R.layout.config_fueltank, viewGroup, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        labelTextView = view.findViewById(R.id.label);
        imageView = view.findViewById(R.id.image);
    }

    @Override
    public void update() {
        if(visible) {
            // For example, TwoThirds sets tank66 and the text "66%"; widgets are used without null
            // checks, so bindView must run first.
            switch(fuelLevel) {
                case OneThird:
                    imageView.setImageResource(R.drawable.tank33);
                    labelTextView.setText("33%");
                    break;
                case TwoThirds:
                    imageView.setImageResource(R.drawable.tank66);
                    labelTextView.setText("66%");
                    break;
                case Full:
                    imageView.setImageResource(R.drawable.tank99);
                    labelTextView.setText("99%");
                    break;
            }
        }
    }

    /**
     * Does not redraw; call update to show the new level.
     */
    public void setFuelLevel(FuelLevel newFuelLevel) {
        fuelLevel = newFuelLevel;
    }

    public FuelLevel getFuelLevel() {
        return fuelLevel;
    }

}
