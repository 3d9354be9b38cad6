package eu.calroren.dianaphoto;

import java.util.ArrayList;

/**
 * One layer of a filter, as DianaActivity.flattenLayers draws it: photo 1 or 2, a drawable image, a
 * plain colour or a group of layers flattened first. fMode names the blend onto the layers below
 * (null draws over them) and fAlpha the layer's opacity.
 */
public class FilterLayers {
    public int fPhoto;
    public String fImage;
    public int fColorA, fColorR, fColorG, fColorB;
    public ArrayList<FilterLayers> fLayers;
    public String fMode;
    public int fAlpha = 255;
    public boolean fGrayscale;

    public void photoLayer(int photo) {
        photoLayer(photo, null);
    }

    public void photoLayer(int photo, String mode) {
        photoLayer(photo, mode, 255);
    }

    public void photoLayer(int photo, String mode, int alpha) {
        fPhoto = photo;
        fMode = mode;
        fAlpha = alpha;
    }

    public void imageLayer(String image) {
        imageLayer(image, null);
    }

    public void imageLayer(String image, String mode) {
        imageLayer(image, mode, 255);
    }

    public void imageLayer(String image, String mode, int alpha) {
        fImage = image;
        fMode = mode;
        fAlpha = alpha;
    }

    public void colorLayer(int a, int r, int g, int b) {
        colorLayer(a, r, g, b, null);
    }

    public void colorLayer(int a, int r, int g, int b, String mode) {
        colorLayer(a, r, g, b, mode, 255);
    }

    public void colorLayer(int a, int r, int g, int b, String mode, int alpha) {
        fColorA = a;
        fColorR = r;
        fColorG = g;
        fColorB = b;
        fMode = mode;
        fAlpha = alpha;
    }

    public void layersLayer(ArrayList<FilterLayers> layers) {
        layersLayer(layers, null);
    }

    public void layersLayer(ArrayList<FilterLayers> layers, String mode) {
        fLayers = layers;
        fMode = mode;
    }

    public void grayscale() {
        fGrayscale = true;
    }
}
