package jmil.dicom;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import jmil.gui.dialogs.ProgressDialog;
import jmil.information.PatientInformation;
import jmil.utils.JMILException;

import org.apache.commons.io.FileUtils;
import org.dcm4che2.data.Tag;

/**
 * Adds one PatientInformation per series, kept parallel to the series lists, plus progress
 * reporting and CT pairing.
 */
public class DICOMDirectoryParserExtended extends DICOMDirectoryParser
{
	ArrayList<PatientInformation> piPatients = new ArrayList<PatientInformation>();

	public DICOMDirectoryParserExtended(String sDirectory, boolean recurseSubDirectories) throws IOException, JMILException
	{
		super();
		// This is this class's own private parseDICOMDirectory, so patient data is collected too.
		parseDICOMDirectory(sDirectory, recurseSubDirectories);
	}

	public DICOMDirectoryParserExtended() throws IOException, JMILException
	{
	}

	public DICOMDirectoryParserExtended(String sDirectory, boolean recurseSubDirectories, Component jcomp) throws IOException, JMILException
	{
		super();
	}

	public ArrayList<PatientInformation> getPatientInformations()
	{
		return piPatients;
	}

	public void parseDICOMDirectoryFromOut(String sDirectory, boolean recurseSubDirectories, Component jcomp) throws IOException, JMILException
	{
		ProgressDialog pdLog = null;
		// Without a Frame ancestor the owner is null, and the dialog is created without a parent.
		Frame toUse = (Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, jcomp);
		// The dialog is modal, so a visible dialog blocks this caller.
		pdLog = new ProgressDialog(toUse, "Checking Folder Contents");
		pdLog.setModal(true);
		ParseThread pt = new ParseThread(this, sDirectory, pdLog, recurseSubDirectories);
		pt.start();
		// only show the dialog if parsing takes noticeably long
		try
		{
			// A short grace period lets fast parses finish before a dialog would appear. An
			// interruption only ends the wait.
			Thread.sleep(50);
		} catch (InterruptedException e)
		{

		}

		if (pt.isAlive())
		{
			pdLog.setVisible(true);
		}

	}

	public void parseDICOMDirectoryEx(String sDirectory, boolean recurseSubDirectories, ProgressDialog pdLog) throws IOException, JMILException
	{
		// just in case there is no progressbar
		if (pdLog != null)
		{
			// Indeterminate while listing, as the file count is not known yet.
			pdLog.jpBar.setIndeterminate(true);
			pdLog.jpBar.setString("listing files...");
			pdLog.jpBar.setStringPainted(true);
		}
		File root = new File(sDirectory);

		Collection files = FileUtils.listFiles(root, null, recurseSubDirectories);

		// as we want one entry per series, we use variables that we can look up the series with
		sSeriesUIDs = new ArrayList<String>();
		sSeriesInformations = new ArrayList<>();
		sFileNames = new ArrayList<ArrayList<File>>();
		piPatients = new ArrayList<PatientInformation>();

		if (pdLog != null)
		{
			pdLog.jpBar.setMinimum(0);
			// The maximum counts every listed file, DICOM or not.
			pdLog.jpBar.setMaximum(files.size());
			pdLog.jpBar.setValue(0);
			pdLog.jpBar.setIndeterminate(false);
			pdLog.jpBar.setString("parsing files...");
		}
		int iCount = 0;
		for (Iterator iterator = files.iterator(); iterator.hasNext();)
		{
			File file = (File) iterator.next();
			// all files are tried, whether they are dicoms or not
			{
				if (pdLog != null)
				{
					// Updating only every fifth file limits repaints.
					if (iCount % 5 == 0)
						pdLog.jpBar.setValue(iCount);
				}
				DICOMHeader dcmTempHeader = new DICOMHeader();
				// optimally, we just read the header from the dicom file and not the full data set
				// this means we will also see files with no DICOM image data
				try
				{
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
				String sSeriesUID = dcmTempHeader.GetDICOMObject().getString(Tag.SeriesInstanceUID);

				// now look up sSeriesUID in our list of series
				if (sSeriesUIDs.contains(sSeriesUID))
				{
					// this series exists
					// so add the file
					int iIndex = sSeriesUIDs.indexOf(sSeriesUID);
					if (sFileNames.size() <= iIndex)
					{
						continue;
					}
					sFileNames.get(iIndex).add(file);
				} else
				{
					// the series does not exist
					// so add the series UID to the list
					// create a new item in the fileNames list
					sSeriesUIDs.add(sSeriesUID);
					// Taken only from the first file of each series, which keeps piPatients
					// aligned with sSeriesInformations.
					piPatients.add(dcmTempHeader.getPatientInformation());
					sSeriesInformations.add(dcmTempHeader.getSeriesInformation());
					// create a new item for this UID
					sFileNames.add(new ArrayList<File>());
					sFileNames.get(sFileNames.size() - 1).add(file);
				}
				// Counts only files whose header loaded and were added to a series.
				iCount++;
			}
		}
	}

	private void parseDICOMDirectory(String sDirectory, boolean recurseSubDirectories) throws IOException, JMILException
	{
		parseDICOMDirectoryEx(sDirectory, recurseSubDirectories, null);
	}

	/**
	 * Returns index pairs of series sharing a patient ID. Series 0 and 3 sharing an ID give both
	 * [0,3] and [3,0]. A third series with that ID gives each of the three a list of 4 entries, so
	 * none of them is paired.
	 */
	public ArrayList<ArrayList<Integer>> findCTPairs()
	{
		ArrayList<ArrayList<Integer>> list = new ArrayList<ArrayList<Integer>>();

		// a series forms a pair only if exactly one other series has the same patient ID.
		// TODO: add allowing more than two series to be part of a pair...
		// For every series we check all series in the list of series informations
		for (int i = 0; i < piPatients.size(); i++)
		{
			ArrayList<Integer> al = new ArrayList<Integer>();
			for (int j = 0; j < piPatients.size(); j++)
			{
				if (i != j)
				{
					// A null sID on series i throws a NullPointerException.
					if ((piPatients.get(i).sID).equals(piPatients.get(j).sID))
					{
						al.add(i);
						al.add(j);
					}
				}
			}
			if (al.size() == 2)
			{
				// correct
				list.add(al);
			} else if (al.size() > 2)
			{
				// more than two, this is bad, as we do not know which one to use!
				makeMoreThanTwoSeriesFoundWarning();
			}
		}

		for (int i = 0; i < list.size(); i++)
		{
			if (validateIndexPairCTs(list.get(i).get(0), list.get(i).get(1)) == false)
			{
				// drop invalid pairs
				makeInvalidPairWarning();
				list.remove(i);
			}
		}
		return list;
	}

	private void makeInvalidPairWarning()
	{
	}

	private void makeMoreThanTwoSeriesFoundWarning()
	{
	}

	/**
	 * Accepts every pair.
	 */
	public boolean validateIndexPairCTs(int iFirst, int iSecond)
	{
		// no validation yet, every pair is accepted
		return true;
	}
}
