/*
 * Runs as an endless watcher. It waits for the DICOM directory's total size to stop changing,
 * parses it for CT pairs and turns each pair into a review set under the image directory. For each
 * pair the database decides which volume is the diagnostic CT (the original) and which is the
 * overlay. It also supplies the iso center and shift, and it must confirm consistency before
 * anything is written. A finished set gets its own folder with original and overlay subfolders
 * plus metainfo.html, and its name is appended to links.txt. The source DICOM files of both series
 * are then deleted so later passes do not find the pair again.
 */
package jmil.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import jmil.ct.CTVolume;
import jmil.dicom.DICOMDirectoryParserExtended;
import jmil.information.PatientInformation;
import jmil.information.SeriesInformation;
import jmil.utils.JMILException;
import jmil.utils.JODBCAccess;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.geometry.Vector3D;

/**
 * This tool watches a DICOM directory and creates review sets from the CT pairs found there.
 */
public class CTReviewCreator
{

   public static void main(String[] args) throws IOException, JMILException
   {
      String sshDirectory = "";
      String sshUser = "user";
      String sshPWD = "pwd";
      String sshIP = "0.0.0.0";
      int sshPort = 21;

      // Expects exactly two arguments: the DICOM input directory and the output image directory.
      if (args.length !=2)
      {
         System.out.println("Wrong number of arguments.");
         return;
      } 
      
      String sDICOMDatabaseDir = args[0];
      String sIMAGEDir = args[1];
      
      
      
       
      // These checks only print a message; they do not stop the program.
      File fDir = new File(sDICOMDatabaseDir);
      if (!fDir.isDirectory())
         System.out.println(sDICOMDatabaseDir + " is not a valid Directory.");
      fDir = new File(sIMAGEDir);
      if (!fDir.isDirectory())
         System.out.println(sIMAGEDir + " is not a valid Directory.");

      // Has no exit condition: each pass handles whatever pairs are present, then pauses 500 ms.
      while (true)
      {
         // wait until the directory size is constant
         System.gc();         
         boolean bDirSizeConstant = false;
         // The directory counts as settled once two sizes measured 10 seconds apart match, so
         // series still being copied are not parsed half-written.
         while (!bDirSizeConstant)
         {
            try
            {
               // FileUtils.sizeOfDirectory throws IllegalArgumentException when the path is not a
               // directory; the catch below swallows it and the check repeats.
               File fDir1 = new File(sDICOMDatabaseDir);
               long lSize1 = FileUtils.sizeOfDirectory(fDir1);
               
               try
               {
                  Thread.sleep(10000);
               } catch (InterruptedException ip)
               {
                  // An interrupted sleep discards the first measurement and starts the comparison
                  // over.
                  continue;
               }
               
               long lSize2 = FileUtils.sizeOfDirectory(fDir1);
               
               if (lSize1 == lSize2)               
                  bDirSizeConstant = true;
            } catch (java.lang.IllegalArgumentException ex)
            { // skip this step, when the directory is not available
            }
         }

         
         DICOMDirectoryParserExtended dcmP = new DICOMDirectoryParserExtended(sDICOMDatabaseDir, true);
         // Each entry holds two indices into the parser's file groups, one per series; the code
         // below handles them in either order.
         ArrayList<ArrayList<Integer>> iPairs = dcmP.findCTPairs();
         System.out.println("Found " + iPairs.size() + " pairs.");
         for (int i = 0; i < iPairs.size(); i++)
         {
            File fTemp = null;
            try
            {

               String sBaseLink = "";

               CTVolume ctv1 = new CTVolume();
               CTVolume ctv2 = new CTVolume();
               // loadRawData is called only after the database checks below pass, so rejected
               // pairs skip it.
               ctv1.loadFromFileList(dcmP.getFilesByIndex(iPairs.get(i).get(0)));
               ctv2.loadFromFileList(dcmP.getFilesByIndex(iPairs.get(i).get(1)));
               
               System.out.println("CT1 SeriesDescription:" + ctv1.getSeriesInformation().sSeriesDescription +
                                       "\n FORUID:" + ctv1.getFrameOfReferenceUID() +
                                       "SERIESUID:" + ctv1.getSeriesInstanceUID());
               System.out.println("CT2 SeriesDescription:" + ctv2.getSeriesInformation().sSeriesDescription +
                                       "\n FORUID:" + ctv2.getFrameOfReferenceUID() +
                                       "SERIESUID:" + ctv2.getSeriesInstanceUID());


                //Order ctv1 and ctv2 so that ctvOriginal is the diagnostic ct
               CTVolume ctvOriginal;
               CTVolume ctvOverlay;                                                                                
               // ctv1 is chosen if both are registered as diagnostic. If neither is, the pair is
               // skipped with its files kept, so it is found again on the next pass.
               if (JODBCAccess.isDiagnosticCT(ctv1.getFrameOfReferenceUID()))
               {
                  ctvOriginal=ctv1;
                  ctvOverlay=ctv2;
               }
               else if (JODBCAccess.isDiagnosticCT(ctv2.getFrameOfReferenceUID()))
               {
                  ctvOriginal=ctv2;
                  ctvOverlay=ctv1;
               }
               else
               {
                  System.out.println("None of the two is a registered diagnostic ct");                                                      
                  continue;
               }
               
               
               //check to see if everything is consistent with the database before proceeding
               if(!JODBCAccess.checkReviewSetConsitency(ctvOriginal.getFrameOfReferenceUID(), ctvOverlay.getSeriesInstanceUID()))
               {
                  System.out.println("The pair is not consistent with the database");       
                  continue;
               }
               
               Vector3D vIsoCenter=JODBCAccess.getDiagnosticCTISOCenter(ctvOriginal.getFrameOfReferenceUID());
               Vector3D vShift=JODBCAccess.getCBCTOffsets(ctvOverlay.getSeriesInstanceUID());
               
               System.out.println("IsoCenter:"+vIsoCenter);
               System.out.println("Shift:"+vShift);
               
               ctvOriginal.loadRawData();
               ctvOverlay.loadRawData();

               // The folder name is the two series UIDs joined directly, as built by generateUID.
               String PathUID= generateUID(ctvOriginal, ctvOverlay);

               
               fTemp=new File(sIMAGEDir);
               File fDir1=new File(fTemp.getAbsolutePath()+"/"+ PathUID);
               // mkdir returns false without throwing when the folder exists, and the result is
               // ignored, so a repeated pair writes into the same folder.
               fDir1.mkdir();
               File fOrig = new File(fDir1.getAbsolutePath()+"/original");
               File fOver = new File(fDir1.getAbsolutePath()+"/overlay");
               fOrig.mkdir();
               fOver.mkdir();
               
               // Receives the database iso center and shift together with both output folders.
               ctvOriginal.saveOriginalAndOverlay(ctvOverlay, vIsoCenter,vShift, fOrig.getAbsolutePath(), fOver.getAbsolutePath());
               
               generateMetaFile(fDir1.getAbsolutePath()+"/"+"metainfo.html", ctvOriginal, ctvOverlay);
               
               System.out.println(PathUID);
               // The link entry is added only after the images and meta file were written, so an
               // exception earlier leaves no entry.
               appendToLinkFile(sIMAGEDir+"/links.txt", PathUID);

               //Delete the files of the now processed Review Set                              
               for (File e:dcmP.getFilesByIndex(iPairs.get(i).get(0)))
               {
                  // Deletion comes last, so any exception earlier keeps the input files for a
                  // retry on the next pass; delete results are ignored.
                  e.delete();
               }
               for (File e:dcmP.getFilesByIndex(iPairs.get(i).get(1)))
               {
                  e.delete();
               }               
            } 
            catch (Exception e)
            {
               // An exception ends work on this pair only, and the loop moves on to the next pair.
               System.out.println("Error: " + e.getMessage());
            }
         }
            
         try
         {
            Thread.sleep(500);
         } catch (InterruptedException ex)
         {
            Logger.getLogger(CTReviewCreator.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
   }

   public static Vector3D pullISOCenterV()
   {
      return Vector3D.ZERO;
   }

   public static Vector3D pullShiftV()
   {
      return Vector3D.ZERO;
   }

    /**
     * Overwrites sFilename with a short HTML page. Patient name, ID and birthday come from cta
     * only, and the series descriptions come from both volumes; every value passes through
     * escapeHtml.
     */
    private static void generateMetaFile(String sFilename, CTVolume cta, CTVolume ctb) throws IOException
    {
       FileWriter write = null;
       write = new FileWriter(sFilename, false);
       PrintWriter print_line = new PrintWriter(write);
       Calendar today = Calendar.getInstance();     
       print_line.printf("<HTML> <HEAD> <TITLE>Meta File Info</TITLE> </HEAD> <BODY>\n");
       PatientInformation pi=cta.getPatientInformation();
       // A null field makes escapeHtml return null, which %s prints as the text null.
       print_line.printf("<p><b> Patient Name:</b> %s</p>", escapeHtml(pi.sName));
       print_line.printf("<p><b> Patient ID:</b> %s</p>", escapeHtml(pi.sID));
       print_line.printf("<p><b> Patient's Birthday:</b> %s</p>", escapeHtml(pi.sBirthday));
       SeriesInformation seriesAinfo=cta.getSeriesInformation();
       SeriesInformation seriesBinfo=ctb.getSeriesInformation();
       
       print_line.printf("<p><b> Series A:</b> %s</p>", escapeHtml(seriesAinfo.sSeriesDescription));
       print_line.printf("<p><b> Series B:</b> %s</p>", escapeHtml(seriesBinfo.sSeriesDescription));
       
       print_line.printf("</BODY></HTML>");
       print_line.close();
       write.close();
    }

    /**
     * Replaces the five HTML-special characters with entities one character at a time; for
     * example, Tom's <CT> becomes Tom&#39;s &lt;CT&gt;.
     */
    private static String escapeHtml(String s)
    {
       if (s == null)
          return null;
       StringBuilder sb = new StringBuilder(s.length());
       for (int i = 0; i < s.length(); i++)
       {
          char c = s.charAt(i);
          switch (c)
          {
             case '<': sb.append("&lt;"); break;
             case '>': sb.append("&gt;"); break;
             case '&': sb.append("&amp;"); break;
             case '"': sb.append("&quot;"); break;
             case '\'': sb.append("&#39;"); break;
             default: sb.append(c);
          }
       }
       return sb.toString();
    }

    /**
     * Opens the file in append mode, so each call adds one line after earlier entries and creates
     * the file if it is absent.
     */
    private static void appendToLinkFile(String sFilename, String pathUID) throws IOException
    {
       FileWriter write = null;
       write = new FileWriter(sFilename, true);
       PrintWriter print_line = new PrintWriter(write);
       print_line.printf(pathUID+"\n");
       print_line.close();
       write.close();
    }

   /**
    * Joins the UIDs with no separator: series UIDs 1.2.3 and 4.5 give 1.2.34.5.
    */
   public static String generateUID(CTVolume ctvOrig, CTVolume ctvOver)throws IOException,JMILException
   {
      return ctvOrig.getSeriesInstanceUID()+ctvOver.getSeriesInstanceUID();      
   }

   /**
    * Each component goes through Double.parseDouble, so a null or non-numeric string throws rather
    * than yielding a default.
    */
   public static Vector3D parseVector(String sX,String sY,String sZ)
   {
      return new Vector3D(Double.parseDouble(sX),Double.parseDouble(sY),Double.parseDouble(sZ));      
   }
}
