package jmil.dicom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

import jmil.gui.dialogs.SeriesChooser;
import jmil.information.SeriesInformation;
import jmil.utils.JMILException;

import org.apache.commons.io.FileUtils;
import org.dcm4che2.data.Tag;

/**
 * Groups the files of a directory by SeriesInstanceUID. sSeriesUIDs, sSeriesInformations and
 * sFileNames are parallel lists, so one index names one series in all three.
 */
public class DICOMDirectoryParser
{
	// we need this to find out how many DICOM series there are inside a directory.
	// each series will get a seriesinformation object. The file names are then
	// in the corresponding slot in the sFileNames array.
	// note: we expect all UIDs to be unique.
	ArrayList<String> sSeriesUIDs;
	ArrayList<SeriesInformation> sSeriesInformations;
	ArrayList<ArrayList<File>> sFileNames;

	public static void main(String[] args) throws IOException, JMILException
	{
		// Parses a fixed directory recursively and opens a series chooser over the result.
		DICOMDirectoryParser dcm = new DICOMDirectoryParser("/host/temppatientdata", true);
		SeriesChooser sc = new SeriesChooser(null, "Title", dcm, false);
		sc.setVisible(true);
	}

	/**
	 * Returns the files of the series at the given index.
	 * 
	 * @param iIndex
	 */
	public ArrayList<File> getFilesByIndex(int iIndex)
	{
		// iIndex must be between 0 and the series count minus one, in the order the series were
		// first met.
		return sFileNames.get(iIndex);
	}

	/**
	 * Returns the files of the given series.
	 * 
	 * @param si
	 * @return the files of the series, or null if the series is unknown
	 */
	public ArrayList<File> getFilesBySeriesInformation(SeriesInformation si)
	{
		// look up index
		int i = sSeriesInformations.indexOf(si);
		// indexOf compares with SeriesInformation.equals, so a series unknown to this parser
		// yields null.
		if (i != -1)
			return sFileNames.get(i);
		else
			return null;
	}

	/**
	 * Leaves all lists null until a parse fills them.
	 */
	public DICOMDirectoryParser()
	{
		// dummy
	}

	/**
	 * This creates and parses the list of all DICOM headers in the given directory.
	 * 
	 * @param sDirectory
	 * @param recurseSubDirectories
	 * @throws IOException
	 * @throws JMILException
	 */
	public DICOMDirectoryParser(String sDirectory, boolean recurseSubDirectories) throws IOException, JMILException
	{
		// init list
		// read all files in directory
		parseDICOMDirectory(sDirectory, recurseSubDirectories);
	}

	/**
	 * This returns a list of the series found in the directory and subdirectories passed to the constructor
	 * 
	 * @return the series found
	 */
	public ArrayList<SeriesInformation> getSeriesInformations()
	{
		// Returns the live list, so changing it breaks its index alignment with sFileNames.
		return sSeriesInformations;
	}

	/**
	 * Builds a tree of the series, grouping series with "T=" in their description by study and description suffix
	 * (from the last comma on; empty without a comma).
	 */
	public DefaultMutableTreeNode getPreSortedSeriesInformations()
	{
		DefaultMutableTreeNode newModel;
		// Each inner list is one 4DCT group, and its first element is the key that later series
		// are matched against.
		ArrayList<ArrayList<SeriesInformation>> tree = new ArrayList<ArrayList<SeriesInformation>>();
		newModel = new DefaultMutableTreeNode();
		for (SeriesInformation e : sSeriesInformations)
		{
			// try to match acquisition with existing ones
			if (e.sSeriesDescription.contains("T="))
			{
				boolean bFound = false;
				for (int i = 0; i < tree.size(); i++)
				{
					if (!tree.get(i).isEmpty())
					{
						// if the acquisition matches, we created a list of them, otherwise a new one
						if (e.sStudyID.equals(tree.get(i).get(0).sStudyID)
								&& descriptionSuffix(e.sSeriesDescription).equals(descriptionSuffix(tree.get(i).get(0).sSeriesDescription)))
						{
							tree.get(i).add(e);
							// not to be added at series level
							bFound = true;
							break;
						}
					}
				}
				// A new group keeps first-seen order, with the series that opened it as its key.
				if (!bFound)
				{
					tree.add(new ArrayList<SeriesInformation>());
					tree.get(tree.size() - 1).add(e);
				}
			} else
				newModel.add(new DefaultMutableTreeNode(e));

		}
		// Series without "T=" were added above, so they precede all group nodes.
		if (!tree.isEmpty())
		{
			for (ArrayList<SeriesInformation> e : tree)
			{
				if (e.isEmpty())
					continue;
				// For the description "Thorax T=10%, Lung" the label is "4DCT - , Lung", because
				// the suffix keeps its comma.
				DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode("4DCT - "
						+ descriptionSuffix(e.get(0).sSeriesDescription));
				for (int i = 0; i < e.size(); i++)
					dmtn.add(new DefaultMutableTreeNode(e.get(i)));
				newModel.add(dmtn);
			}
		}
		return newModel;
	}

	/**
	 * The suffix of a series description from its last comma on, empty without a comma.
	 */
	static String descriptionSuffix(String sDescription)
	{
		// For "A, B, C" the result is ", C".
		int iComma = sDescription.lastIndexOf(",");
		return iComma < 0 ? "" : sDescription.substring(iComma);
	}

	private void parseDICOMDirectory(String sDirectory, boolean recurseSubDirectories) throws IOException, JMILException
	{
		File root = new File(sDirectory);

		// A null extension filter lists every file, so non-DICOM files are read too and dropped
		// below.
		Collection files = FileUtils.listFiles(root, null, recurseSubDirectories);

		// as we want one entry per series, we use variables that we can look up the series with
		sSeriesUIDs = new ArrayList<String>();
		sSeriesInformations = new ArrayList<SeriesInformation>();
		sFileNames = new ArrayList<ArrayList<File>>();

		for (Iterator iterator = files.iterator(); iterator.hasNext();)
		{
			File file = (File) iterator.next();

			DICOMHeader dcmTempHeader = new DICOMHeader();
			// optimally, we just read the header from the dicom file and not the full data set
			// this means we will also see files with no DICOM image data
			try
			{
				// A file whose header fails to load is skipped without notice.
				dcmTempHeader.loadHeaderFromFile(file.getAbsolutePath());
			} catch (IOException ioe)
			{
				// the file could not be an image file, so continue with the next one
				continue;
			} catch (JMILException e)
			{
				// there were errors reading the image content
				// we assume that there is no valid dicom image in the file at all
				// so we dismiss this file from further processing
				continue;
			}

			// get series instance UID, tag (0020,000E)
			dcmTempHeader.GetDICOMObject().containsValue(Tag.SeriesInstanceUID);
			// Files whose UID is missing all share one null key, which ArrayList.contains and
			// indexOf accept.
			String sSeriesUID = dcmTempHeader.GetDICOMObject().getString(Tag.SeriesInstanceUID);

			// now look up sSeriesUID in our list of series
			if (sSeriesUIDs.contains(sSeriesUID))
			{
				// this series exists
				// so add the file
				int iIndex = sSeriesUIDs.indexOf(sSeriesUID);
				// The three lists grow together, so iIndex always lies within sFileNames.
				if (sFileNames.size() > iIndex)
				{
					sFileNames.get(iIndex).add(file);
				}
			} else
			{
				// the series does not exist
				// so add the series UID to the list
				// create a new item in the fileNames list
				sSeriesUIDs.add(sSeriesUID);
				dcmTempHeader.getSeriesInformation();
				sSeriesInformations.add(dcmTempHeader.getSeriesInformation());
				// create a new item for this UID
				sFileNames.add(new ArrayList<File>());
				sFileNames.get(sFileNames.size() - 1).add(file);
			}
		}
	}
}
