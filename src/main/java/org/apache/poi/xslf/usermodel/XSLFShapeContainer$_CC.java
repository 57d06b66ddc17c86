/*
 * Static forwarding methods that take a shape container, call its matching create method and hand
 * back the new shape typed as the general slide-model interface.
 */
package org.apache.poi.xslf.usermodel;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import org.apache.poi.sl.usermodel.AutoShape;
import org.apache.poi.sl.usermodel.ConnectorShape;
import org.apache.poi.sl.usermodel.FreeformShape;
import org.apache.poi.sl.usermodel.GroupShape;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.PictureShape;
import org.apache.poi.sl.usermodel.TextBox;

// Companion holding the default-method bodies of XSLFShapeContainer.
@SynthesizedClassV2(kind = 8, versionHash = "ea87655719898b9807d7a88878e9de051d12af172d2fab563c9881b5e404e7d4")
public final class XSLFShapeContainer$_CC {
    /**
     * The container's own implementation decides what shape is built and where it goes; this
     * method returns that result unchanged.
     */
    public static AutoShape $default$createAutoShape(XSLFShapeContainer _this) {
        return _this.createAutoShape();
    }

    public static ConnectorShape $default$createConnector(XSLFShapeContainer _this) {
        return _this.createConnector();
    }

    public static FreeformShape $default$createFreeform(XSLFShapeContainer _this) {
        return _this.createFreeform();
    }

    public static GroupShape $default$createGroup(XSLFShapeContainer _this) {
        return _this.createGroup();
    }

    /**
     * pictureData is passed on as is, with no check here, so the container's createPicture alone
     * handles null or unsupported data.
     */
    public static PictureShape $default$createPicture(XSLFShapeContainer _this, PictureData pictureData) {
        return _this.createPicture(pictureData);
    }

    /**
     * Like the other methods, the result comes straight from the container's createTextBox.
     */
    public static TextBox $default$createTextBox(XSLFShapeContainer _this) {
        return _this.createTextBox();
    }
}
