/*
 * Holds the shared drawing parameters from which new i drawables are created: shape model, colors,
 * tint, padding, stroke, scale, alpha, elevation and shadow values. The defaults are alpha 255,
 * scale and interpolation 1, SRC_IN tinting and FILL_AND_STROKE painting. The copy constructor
 * carries over every field, and newDrawable builds a fresh i from this state with its Y and Z
 * flags set.
 */
package app.shape;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import g6.a_2;
import app.shape.a0_2;
import app.shape.i;
import app.shape.m_2;

public class ShapeState extends Drawable.ConstantState {
    public m_2 shapeModel;
    public a0_2 overlayProvider;
    public a_2 colorSource;
    public ColorStateList fillColor = null;
    public ColorStateList strokeColor = null;
    public ColorStateList tintList = null;
    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    public Rect padding = null;
    public float strokeWidth;
    public float scale = 1.0F;
    public float interpolation = 1.0F;
    public int alpha = 255;
    public float elevation = 0.0F;
    public float translationZ = 0.0F;
    public int shadowRadius = 0;
    public int shadowOffset = 0;
    public Paint.Style paintStyle;

    /**
     * overlayProvider, padding and every color start as null and must be set before use.
     */
    public ShapeState(m_2 model) {
        this.paintStyle = Paint.Style.FILL_AND_STROKE;
        this.shapeModel = model;
        this.colorSource = null;
    }

    /**
     * Object fields are copied as references, so the model, provider and color lists are shared
     * with other; only padding is given its own Rect.
     */
    public ShapeState(ShapeState other) {
        this.paintStyle = Paint.Style.FILL_AND_STROKE;
        this.shapeModel = other.shapeModel;
        this.overlayProvider = other.overlayProvider;
        this.colorSource = other.colorSource;
        this.strokeWidth = other.strokeWidth;
        this.fillColor = other.fillColor;
        this.strokeColor = other.strokeColor;
        this.tintMode = other.tintMode;
        this.tintList = other.tintList;
        this.alpha = other.alpha;
        this.scale = other.scale;
        this.shadowOffset = other.shadowOffset;
        this.interpolation = other.interpolation;
        this.elevation = other.elevation;
        this.translationZ = other.translationZ;
        this.shadowRadius = other.shadowRadius;
        this.paintStyle = other.paintStyle;
        // A null padding in the source stays null here instead of becoming an empty Rect.
        if (other.padding != null)
            this.padding = new Rect(other.padding);
    }

    @Override
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override
    public Drawable newDrawable() {
        // Each call returns a separate i built from this same state object.
        i state = new i(this);
        state.Y = true;
        state.Z = true;
        return state;
    }
}
