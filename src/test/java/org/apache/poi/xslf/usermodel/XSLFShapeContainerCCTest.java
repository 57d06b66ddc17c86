/*
 * Calls each static create helper of XSLFShapeContainer$_CC with a slide as the container and
 * checks the type of the returned shape. It then checks that the picture helper links the given
 * picture data and that the slide holds six shapes. A null container must raise
 * NullPointerException.
 */
package org.apache.poi.xslf.usermodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.poi.sl.usermodel.PictureData;
import org.junit.Test;

import java.util.Base64;

/** Each forwarder of XSLFShapeContainer$_CC adds its shape to the slide. */
public class XSLFShapeContainerCCTest
{
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	@Test
	public void forwardersCreateShapes() throws Exception
	{
		try (XMLSlideShow show = new XMLSlideShow())
		{
			XSLFSlide slide = show.createSlide();
			assertTrue(XSLFShapeContainer$_CC.$default$createAutoShape(slide) instanceof XSLFAutoShape);
			assertTrue(XSLFShapeContainer$_CC.$default$createConnector(slide) instanceof XSLFConnectorShape);
			assertTrue(XSLFShapeContainer$_CC.$default$createFreeform(slide) instanceof XSLFFreeformShape);
			assertTrue(XSLFShapeContainer$_CC.$default$createGroup(slide) instanceof XSLFGroupShape);
			assertTrue(XSLFShapeContainer$_CC.$default$createTextBox(slide) instanceof XSLFTextBox);
			XSLFPictureData data = show.addPicture(PNG, PictureData.PictureType.PNG);
			XSLFPictureShape pic = (XSLFPictureShape) XSLFShapeContainer$_CC.$default$createPicture(slide, data);
			assertArrayEquals(PNG, pic.getPictureData().getData());
			// Five create calls plus the picture make six, so each helper added exactly one shape
			// to the slide.
			assertEquals(6, slide.getShapes().size());
		}
	}

	@Test(expected = NullPointerException.class)
	public void nullContainerThrows()
	{
		// The test passes only if a null container makes the helper throw NullPointerException
		// instead of returning a shape.
		XSLFShapeContainer$_CC.$default$createTextBox(null);
	}
}
