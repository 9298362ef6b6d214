package jmil.gui.view;

import jmil.ct4d.CT4DEditableImageSource;

/**
 * A view of an editable CT4D image, rendering a single cut-plane view
 */
@SuppressWarnings("serial")
public class VolumeView4DEditPanel extends VolumeView4DPanel {

	/**
	 * Creates new view panel for specified editable ct image
	 * 
	 * @param ctImg
	 *            CT image which is view and modified
	 */
	public VolumeView4DEditPanel(CT4DEditableImageSource ctImg) {
		super(ctImg);
	}

}
