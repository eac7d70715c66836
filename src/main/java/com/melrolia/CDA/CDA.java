/*
 * Dispatches on the launching intent's action to one of several diagnostic screens that read
 * customization data through string-keyed resource lookups, after first checking a validity flag
 * resource. The ShowInfo path lists every supported command plus two extra entries, System
 * Property and Get value by ID. It fills the shared mCDACmdContent cache in the background through
 * readCDAData, which renders each XML payload as an indented tree with shownode. Other actions
 * compare and time two lookup variants, print project, model and serial fields, copy the SD card
 * folder to private storage and broadcast its path, or end the process. mCDACmdData must be filled
 * in onCreate before any reader runs, because the cache array and every index check are sized from
 * it.
 */
package com.melrolia.CDA;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.CDAUtil;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CDA extends Activity {
	
	/**
	 * Static, so it lasts for the life of the process; the InstallFromSD path uses it to tell the
	 * first launch (count 0) from any later one.
	 */
	private static int CDARunCount = 0;	
	/**
	 * Spinner shown by a repeated InstallFromSD launch; it is set non-cancelable, so the user
	 * cannot dismiss it.
	 */
	ProgressDialog mPleaseWaitDialog;
	CDAUtil mCdautil = new CDAUtil();
	private Runnable rebootTasks = new Runnable() {
	    public void run() {
	    	mCdautil.reboot();
	    }
	};
	
	/**
	 * Private destination of the SD card copy; the same path is broadcast to receivers and is
	 * deleted again when the finish action arrives.
	 */
	String mCDATempDir = "/data/data/com.melrolia.CDA/CDATemp";
	/**
	 * Source folder for the copy; processInstallFromSDMoto does nothing at all when it does not
	 * exist.
	 */
	String mMotoSDDir = "/sdcard/CDA";
	
	String mMotoSDApkDir = "/sdcard/CDA/apk";
	String mMotoSDPowerOnAnimationDir = "/sdcard/CDA/start-up-image";
	String mMotoSDWallpaperDir = "/sdcard/CDA/wallpaper";
	String mMotoSDWallpaperSmallDir = "/sdcard/CDA/wallpaper-small";
	
	/**
	 * Descendant count that shownode treats as a leaf; readCDAData sets it before each tree
	 * render, to 0 above GINGERBREAD_MR1 and to 1 otherwise.
	 */
	int leaveChildNumber = 0;
	
	/**
	 * Supported command keys in list order; list index i and cache slot i both refer to
	 * mCDACmdData[i].
	 */
	String[] mCDACmdData = null;
	/**
	 * Cache of rendered text, two slots longer than mCDACmdData: slot length holds the property
	 * report and slot length+1 the id-value report. An empty slot means not read yet, and
	 * readCDAData returns a filled slot as-is.
	 */
	String[] mCDACmdContent = null;
	
	ListView mListView = null;
	
	/**
	 * Get intent first
	 * And show related data
	 * 
	 * Maybe show list command or show xml file
	 * 
	 */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        // Starts false so that a missing key, a null coercion or any exception during the lookup
        // all lead to the unsupported message.
        boolean isCDAValid = false;
        
        try {
	        TypedValue outValue = new TypedValue();
	        getResources().getValue("@FIHCDA@isCDAValid", outValue, false);	        
	        if(outValue.coerceToString().equals("true")) {
	        	isCDAValid = true;
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        if(!isCDAValid) {
        	//** show that phone not support CDA
        	setContentView(R.layout.main);
        	TextView tContent = (TextView)findViewById(R.id.content);
        	tContent.setText("This phone doesn't support CDA");
        } else {       	
        	mCDACmdData = mCdautil.getSupportCmd();
        	// Allocated before any action branch so that the readers and the click handler can
        	// index it; the extra two slots are for the two extra list entries.
        	mCDACmdContent = new String[mCDACmdData.length + 2];        			
	        
	        /* @ Launch com.melrolia.CDA.ShowInfo to list all commands in a ListView */
	        /* @ Launch com.melrolia.CDA.ShowVersionInfo to get project, model, serial number */
	        /* @ Launch com.melrolia.CDA.Compare to compare command data and the time used to get all data */
	        /* @ Launch com.melrolia.CDA.InstallFromSD to check /sdcard/CDA, then finish. */
	        /* @ Launch com.melrolia.CDA.InstallFromSDMoto to copy /sdcard/CDA and broadcast its path. */
        	String action = this.getIntent().getAction();
			// Each branch compares the action exactly; an intent with no action or an unknown one
			// leaves the activity without a content view.
			if(action != null && true == action.equals("com.melrolia.CDA.ShowInfo")) {
				Log.v("CDA","Receive com.melrolia.CDA.ShowInfo");								
				processShowInfo();					
			} 
			else if(action != null && true == action.equals("com.melrolia.CDA.Compare")) {
				Log.v("CDA","Receive com.melrolia.CDA.Compare");
				processCompareInfo();
			}					
			else if(action != null && true == action.equals("com.melrolia.CDA.ShowVersionInfo")) {
				Log.v("CDA","Receive com.melrolia.CDA.ShowVersionInfo");
				processShowVersionInfo();					
			}
			else if(action != null && true == action.equals("com.melrolia.CDA.InstallFromSD")) {
				Log.v("CDA","Receive com.melrolia.CDA.InstallFromSD");
				boolean isInstall = false;
                
                // Only the first launch in this process increments the counter and goes on; any
                // later launch just shows a spinner that cannot be cancelled.
                if(0 != CDARunCount) {
                	Log.v("CDA", "!!!!!!!!  Launch 2nd  !!!!!!!!!!!!!!!!!!!!!!!!");
                	
    				mPleaseWaitDialog = new ProgressDialog(this);
    			    mPleaseWaitDialog.setMessage(getResources().getText(
    			            R.string.fih_cda_initialize_txt));
    			    mPleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			    mPleaseWaitDialog.setIndeterminate(true);
    			    mPleaseWaitDialog.setCancelable(false);
    			    mPleaseWaitDialog.show();
                } else {
                	CDARunCount++;
                    // Only a log line depends on these file checks; isInstall is still false
                    // below, so the first launch always reaches CDABootFinish.
                    if( ( true == new File("/sdcard/CDA/cmd.xml").exists() ) &&
                        ( true == new File("/sdcard/CDA/init.CDA.sh").exists() ) &&
                        ( true == new File("/sdcard/CDA/setting.xml").exists() ) &&
                        ( true == new File("/sdcard/CDA/apk.xml").exists() ) &&
                        ( true == new File("/sdcard/CDA/content.xml").exists() ) &&
                        ( true == new File("/sdcard/CDA/setting.xml").exists() ) ) {
                    	Log.v("CDA","Start Check SD CDA");
                    }
                    
                    if(!isInstall) {
                        //Finish this proc
                    	CDABootFinish();
                    }
                }
			}
			else if(action != null && true == action.equals("com.melrolia.CDA.InstallFromSDMoto")) {
				Log.v("CDA","Receive com.melrolia.CDA.com.melrolia.CDA.InstallFromSDMoto");
				processInstallFromSDMoto();		
			}
			else if(action != null && true == action.equals("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish")) {
				Log.v("CDA","Receive com.melrolia.CDASYSTEM.InstallFromSDMotoFinish");
				
				// Shows the reset instruction, deletes the temporary copy made by
				// processInstallFromSDMotoTask, and only then broadcasts the master-clear action.
				setContentView(R.layout.main);
	        	TextView tContent = (TextView)findViewById(R.id.content);
	        	String sContent = "Please select \"Setting\" -> \"Privacy\" -> \"Factory data reset\" to master reset the phone";
	        	tContent.setText(sContent);
	        	mCdautil.deleteDir(mCDATempDir);
	        	this.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));	        	
			}
        }      
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.v("CDA", "onDestroy(): ");	
    }
    
    /**
     * Does the copy off the UI thread: copy the SD folder into mCDATempDir, change permissions on
     * it, broadcast the path under the same action string that started this flow, then close the
     * activity. The arguments passed to execute are not used.
     */
    private class processInstallFromSDMotoTask extends AsyncTask<String, Integer, Integer> {
    	
        protected Integer doInBackground(String... urls) {
        	mCdautil.CopyDir(mMotoSDDir, mCDATempDir);
			mCdautil.chmodDir(mCDATempDir);
			/* @ Broadcast the path of the copied data */
			Intent it = new Intent("com.melrolia.CDA.InstallFromSDMoto");
			it.putExtra("Path", mCDATempDir);
			// Receivers get the path only after both the copy and the permission change have
			// returned.
			sendBroadcast(it);
	    	finish();
	    	return 0;			
        }        
    }    
    
    private void processInstallFromSDMoto() {
    	if( true == new File(mMotoSDDir).exists()) {
    		setContentView(R.layout.main);
	    	TextView tContent = (TextView)findViewById(R.id.content);
	    	String sContent = "Install data from SD card, Please wait.";
	    	tContent.setText(sContent);
	    	
	    	new processInstallFromSDMotoTask().execute();
    	}
    }
    
    /**
     * Re-checks the validity flag, then parses the information XML and builds three labelled
     * lines. Each field has its own try, so a missing tag or empty element leaves only its label,
     * for example "Model = " and a newline, while the other fields still print.
     */
    private void processShowVersionInfo() {
    	
    	Log.v("CDA", "onCreate processShowVersionInfo");
    	
    	setContentView(R.layout.main);
    	TextView tContent = (TextView)findViewById(R.id.content);
    	String sContent = "";    	
        
    	TypedValue outValue = new TypedValue();
    	Resources r = getResources();
		try {
			r.getValue("@FIHCDA@isCDAValid", outValue, false);
			if(outValue.coerceToString().equals("true")) {         
				r.getValue("@FIHCDA@getCdaInformation", outValue, false);
				String xmlstr = outValue.coerceToString().toString();
		
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
		
				InputSource insrc = new InputSource(new StringReader(xmlstr));
				Document xmldoc = db.parse(insrc);
				Element root = xmldoc.getDocumentElement();						
				sContent += "Project = ";						
				try {
					NodeList taglist = root.getElementsByTagName("project");
					// Takes the text of the first matching element anywhere under the root;
					// item(0) is null when there is no such tag, and the inner catch absorbs the
					// resulting exception.
					sContent += taglist.item(0).getFirstChild().getNodeValue();
				} catch(Exception e) {e.printStackTrace();}		
				sContent += "\n";
				sContent += "Model = ";
				try {
					NodeList taglist = root.getElementsByTagName("model");
					sContent += taglist.item(0).getFirstChild().getNodeValue();
				} catch(Exception e) {e.printStackTrace();}	
				sContent += "\n";
				sContent += "Serial Number = ";
				try {
					NodeList taglist = root.getElementsByTagName("serial-number");
					sContent += taglist.item(0).getFirstChild().getNodeValue();
				} catch(Exception e) {e.printStackTrace();}	
				sContent += "\n";	
			}
		} catch (Exception e) {
			// A failed flag lookup or parse leaves the text at whatever had been built so far,
			// which may be empty.
			e.printStackTrace();
		} 
		
		tContent.setText(sContent);
    }
    
    
    /**
     * Renders one element and its subtree as text: one tab per Level, "name : value", one
     * "attr=value" line per attribute plus a blank line if there were any, then each direct child
     * one level deeper. For example, <a x="1"><b>v</b></a> at Level 0 with threshold 0 gives "a :
     * ", "x=1", a blank line, then a tab and "b : v".
     */
    private String shownode(Element currentNode, int Level) { 
    	String result = "";
    	try {
	        	String headerSpace = "";
	        	/* @  Display The Level First */
	            for(int i = 0;i<Level;i++) {
	            	headerSpace += "\t";
	            }
	            
	            String currentName = currentNode.getNodeName();
	            /* @ Display The Node's Name, If "leave node", Display Its Value */
	            String nodeValue = "";        	  
	            // The "*" query returns every descendant element, not only children, so
	            // childnumber counts the whole subtree; the parent check further down limits the
	            // recursion to direct children.
	            NodeList childlist = currentNode.getElementsByTagName("*");	            
	            int childnumber = childlist.getLength();
	            /* @ If Is "leaf Node", Display Its Value */	            
	            if(leaveChildNumber == childnumber) {
	            	Node firstChild = currentNode.getFirstChild();
	            	if(firstChild != null) nodeValue = firstChild.getNodeValue();
	            }            
	            result += headerSpace + currentName + " : " + nodeValue + "\n";
	            /* @ Display Current Attributes */        
	            NamedNodeMap attrList = currentNode.getAttributes();
	            int attLen = attrList.getLength();
	            // Attribute lines use the node's own indentation, not one level deeper.
	            for(int i = 0;i<attLen;i++) {
	            	/* @ Get Attribute Name */
	            	String attName = attrList.item(i).getNodeName();
	            	/* @ Get Attribute's Value */
	            	String attValue = currentNode.getAttribute(attName);
	            	result += headerSpace + attName + "=" + attValue + "\n";
	            } 
	            if(attLen != 0) {
	            	result += "\n";
	            }
	          
	            /* @ Recurse into the direct children */
	            if(leaveChildNumber < childnumber) {
		            for(int childIndex = 0;childIndex<childnumber;childIndex++) {            	
		            	Element currentChildNode = (Element)childlist.item(childIndex);
		            	// Identity check: grandchildren also appear in childlist, and skipping
		            	// them here lets each one be printed once, by its own parent.
		            	if(currentChildNode.getParentNode() == currentNode) {
		            		result += shownode(currentChildNode, Level+1);
		            	}
		            }
	            }
    	} catch(Exception e) {
    		e.printStackTrace();
    		// The error line follows whatever this level had already built, and the caller carries
    		// on with its next child.
    		result += "There are some error occured when parse CDA data.\n";
    	}
    	
    	return result;
    }
    
    /**
     * Produces display text for one list index. Indexes below mCDACmdData.length read that
     * command, length gives the property report, length+1 the id-value report, and any larger
     * index returns an empty string. A non-empty cached slot is returned instead of being read
     * again; this method never writes the cache, its callers do.
     */
    private String readCDAData(Integer index) {       
        
        String result = "";
        
        if(mCDACmdData.length > index.intValue()) {

            if(!TextUtils.isEmpty(mCDACmdContent[index.intValue()])) {
            	
            	/* @ Get Data only Once */
            	result = mCDACmdContent[index.intValue()];
            	
            } else {
                
                TypedValue outValue = null;
                Resources r = null;
                
                Log.v("CDA", "get Data command index : " +  index);
                /* @ Try To Get Data */
        	    try {  
        	    	r = getResources();
        	        outValue = new TypedValue();
        	        Log.v("CDA", "get command " + index + " : " + mCDACmdData[index.intValue()]);
        	        // Output always starts with the command key and a blank line, even when the
        	        // lookup then fails.
        	        result += mCDACmdData[index.intValue()] + "\n\n";
        	    	
        	        /* @ Get Data */
        	    	r.getValue(mCDACmdData[index.intValue()], outValue, false);
        	    	String xmlstr = outValue.coerceToString().toString();
        	    	Log.v("CDA", "xmlstr : \n" + xmlstr);
        	    	
	                // An empty payload skips parsing; the two excluded commands leave only the key
	                // header in the result, and their payload is not appended.
	                if(true == TextUtils.isEmpty(xmlstr) ) {
	                    result += "There is no data in this command.\n\n";
	                } else if(   !"@FIHCDA@getHomeShortMenu".equals(mCDACmdData[index.intValue()]) && 
	                		  !"@FIHCDA@getAPN".equals(mCDACmdData[index.intValue()])) {
	                	/* @ These two commands are not shown as a tree */
    	        	    try {
    	        		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        		    DocumentBuilder db = dbf.newDocumentBuilder();
    	        		    InputSource insrc = new InputSource(new StringReader(xmlstr));
    	        		    Document xmldoc = db.parse(insrc);
    	        		    // The tree is rendered from the root at level 0 after the leaf
    	        		    // threshold is set from the running API level.
    	        		    Element root = xmldoc.getDocumentElement();		    	
    	        		    //setting max tree leave number
    	        		    if(Build.VERSION_CODES.GINGERBREAD_MR1 < Build.VERSION.SDK_INT)
    	    		            leaveChildNumber = 0;
    						else
    							leaveChildNumber = 1;
    						
    						Log.v("CDA", "Alex : set leaveChildNumber = " + leaveChildNumber);
    	        		    result += shownode(root,0) + "\n\n";
    	        			
    	        	    } catch(Exception e) {
    	                    e.printStackTrace();
    	                    // On a parse failure the raw payload is shown after the message, so
    	                    // the data can still be read.
    	                    result += "Parse error in this command.\n";
    	                    result += xmlstr + "\n\n";
    	                }
	                }
        	    } catch (Resources.NotFoundException e) {
        	    	e.printStackTrace();
        	    	// A key the resource layer does not know ends up here with the update hint;
        	    	// any other failure gets the generic message below.
        	    	result += "Your phone doesn't support this command. Please download newest system.img.\n\n";
        	    } catch (Exception e) {
        	    	e.printStackTrace();
        	    	result += "There are some error occured when get CDA data.\n\n";        	    	
        	    }
            }
        } else if(mCDACmdData.length == index.intValue()) {
        	  if(!TextUtils.isEmpty(mCDACmdContent[index.intValue()])) {        		
        		  result = mCDACmdContent[index.intValue()];
        	  } else {      
	        	  Log.v("CDA", "get System Property");
	        	  // The file is parsed as name=value lines, and each name is looked up with
	        	  // SystemProperties.get, which defaults to an empty string.
	        	  String propertyContent = mCdautil.readFile("/hidden/data/CDA/cda.prop");
	        					
	        	  /* @ Parse Property */
	        	  if( !TextUtils.isEmpty(propertyContent) ) {
	        		  /* @ Matching entries are listed after the mismatches */
	        		  String[][] rightArray = new String[10000][2];
	        		  // Matches are held in rightArray and printed after every mismatch line, so
	        		  // problems come first; the loop stops once 10000 matches are stored.
	        		  int rightArrayCount = 0;
	        		  int startIndex, endIndex, startPosition;
	        		  
	        		  startPosition = 0;
	        		  result += "\n";
	        		  result += "System Property : \n";
	        		  boolean isGet = true;
	        		  while(true == isGet && 10000 > rightArrayCount) {       								
	        			  // Parses one line: the name runs from startPosition to the next '=', and
	        			  // the value from after it to the next newline or the end of the text.
	        			  // For "a.b=1\nc=" the first pass gives name "a.b" and value "1", with
	        			  // startPosition moving to 6; the second gives "c" and an empty value,
	        			  // and then no further '=' ends the loop. A line without '=' becomes part
	        			  // of the next name.
	        			  startIndex = propertyContent.indexOf("=", startPosition);                		  
	        			  if(-1 == startIndex) break;
	        			  endIndex = propertyContent.indexOf("\n", startIndex);
	        			  if(-1 == endIndex) endIndex = propertyContent.length();                		  
	        			  String name = propertyContent.substring(startPosition, startIndex);                		  
	        			  String value = propertyContent.substring(startIndex+1, endIndex);                		  
	        			  String property = SystemProperties.get(name ,"");				  
	        			  	  									
								if(value == null) {
									if(property == null) {
										result += name + "= CDA try to set the value to empty. But it doesn't set.\n";
									} else if(property.length() == 0) {
										result += name + "= CDA try to set the value to empty. And it does set empty.\n";
									} else {
										result += name + "=" + property + " CDA try to set the value to empty. But someone set the value.\n";									
									}
								}
								else if(value.length() == 0) {
									if(property == null) {
										result += name + "= CDA try to set the value to empty. But it doesn't set.\n";
									} else if(property.length() == 0) {
										result += name + "= CDA try to set the value to empty. And it does set empty.\n";										
									} else {
										result += name + "=" + property + " CDA try to set the value to empty. But someone set the value.\n";									
									}
								} else {
									if(property == null) {
										result += name + "= CDA try to set the value to " + value + " . But it doesn't set.\n";
									} else if(property.length() == 0) {
										result += name + "= CDA try to set the value to " + value + " . And it does set empty.\n";
									} else {
										// Only an exact match is deferred to rightArray. A
										// mismatch prints both strings with their lengths, so
										// expected "abc" against "ab" shows (3) and (2), which
										// makes stray trailing characters visible.
										if(0 == value.compareTo(property)) {
											rightArray[rightArrayCount][0] = name;
											rightArray[rightArrayCount][1] = value;
											rightArrayCount++;										
										} else {
											result += name + "=" + " CDA set to " + value + "(" + value.length() + ")" + " . But the property is " + property + "(" + property.length() + ")" + " .\n";	                				  					
										}
									}
								}
	        			  	  		                		  
	        			  // Steps past the newline; when endIndex was the text length this moves
	        			  // beyond the end, the next indexOf returns -1, and the loop ends.
	        			  startPosition = endIndex + 1;
	        		  }			  
	        		  
						result += "\n\n";						
						// Matched entries follow two blank lines, in file order.
						for (int rightArrayIndex = 0; rightArrayIndex < rightArrayCount; rightArrayIndex++) {
							if (true == TextUtils
									.isEmpty(rightArray[rightArrayIndex][1])) {
								result += rightArray[rightArrayIndex][0]
										+ " = empty(size 0 string)\n";
							} else {
								result += rightArray[rightArrayIndex][0]
										+ " = "
										+ rightArray[rightArrayIndex][1]
										+ "\n";
							}
						}
	        		} else {
	        			// Replaces the text rather than appending to it, so a missing or empty
	        			// file yields only this line.
	        			result = "There is no cda.prop data in this phone.\n";
	        		}	        	  
        	  	}
        	  
        } else if(mCDACmdData.length+1 == index.intValue()) {
        	  if(!TextUtils.isEmpty(mCDACmdContent[index.intValue()])) {
        		  result = mCDACmdContent[index.intValue()];
        	  } else {
	        	  // Records have the form "!@ID_<id> <value>", and a value may span several lines
	        	  // up to the next "!@ID_" marker.
	        	  String idValueContent = mCdautil.readFile("/hidden/data/CDA/idValue.txt");
	        	  
	        	  int startIndex, endIndex, startPosition;
	        	  String id, value;        	  		
	        	  
	        	  /* @ Parse id - value property */
	     		  if( !TextUtils.isEmpty(idValueContent) ) {
	     			  /* @ Matching entries are listed after the mismatches */
	     			  String[][] rightArray = new String[10000][2];
	     			  int rightArrayCount = 0;
	     			  
	        		  startPosition = 0;              		  
	        		  boolean isGet = true;
	        		  
	        		  TypedValue outValue = new TypedValue();
	        		  Resources r = getResources();        		  
	        		  String getResult = "";
	        		  while(true == isGet && 10000 > rightArrayCount) {
	        		  	 /* @ Because there are id like this:
	        		  	  * !@ID_4300 CPAppName
							Cust_MediaBrowser
							 */
	        		  	 
	        			startIndex = idValueContent.indexOf(" ", startPosition);
	        			
	        			if(-1 == startIndex) break;
	        			endIndex = idValueContent.indexOf("!@ID_", startIndex+1);                		  
	        			if(-1 == endIndex) endIndex = idValueContent.length();
	        			// The id skips the two characters at startPosition, so it keeps the "ID_"
	        			// prefix; the value drops the last character before the next marker,
	        			// normally its line break. For "!@ID_1 x\n!@ID_2 y" the first record gives
	        			// id "ID_1" and value "x", and startPosition becomes 9.
	        			id = idValueContent.substring(startPosition+2, startIndex);              		  
	        			value = idValueContent.substring(startIndex+1, endIndex-1);
	        			
	    				try {
	    					// The lookup key is the id appended to a fixed prefix. A null coercion
	    					// or any exception is recorded as null, and the id is then reported as
	    					// unreadable.
	    					r.getValue("@FIHCDA@getValueByID@"+id, outValue, false);
	    					if(outValue.coerceToString() == null) {
	    						getResult = null;
	    					} else {
	    						getResult = outValue.coerceToString().toString();
	    					}
	    				} catch(Exception e) {
	    					Log.v("CDA", "get ID : " + "@FIHCDA@getValueByID@" + id + " occur error.");
	    					e.printStackTrace();
	    					getResult = null;
	    				}        	
	    			    					
	    				// An empty expected value matches only an empty result, and a non-empty
	    				// one only an equal non-empty result; matches go to rightArray and are
	    				// printed after the mismatch lines.
	    				if(true == TextUtils.isEmpty(value)) {
	    					if(getResult == null) {
	    						result += id + " : " + "Can't get it !! Shit !!!!!!!!!!!!!!!!!!" + "\n";
	    					} else if(getResult.length() == 0){
	    						rightArray[rightArrayCount][0] = id;
	        					rightArray[rightArrayCount][1] = "";
	        					rightArrayCount++;	        							        					
	    					} else {
	    						result += id + " : " + " CDA set to empty. But the value is " + getResult + " ." + "\n";
	    					}
	    				} else {
	    					if(getResult == null) {
	    						result += id + " : " + "Can't get it !! Shit !!!!!!!!!!!!!!!!!!" + "\n";
	    					} else if(getResult.length() == 0) {
	    						result += id + " : " + " CDA set to " + value + " . But the value is empty(size 0 string)." + "\n";
	    					} else {
	    						if(0 == value.compareTo(getResult)) {
	        						rightArray[rightArrayCount][0] = id;
		        					rightArray[rightArrayCount][1] = value;
		        					rightArrayCount++;	        								        					
	        					} else {
	        						result += id + " : " + " CDA set to " + value + " . But the value is " + getResult + " ." + "\n";
	        					}
	    					}
	    				}        			
	        			// Unlike the property loop, this moves to the start of the next marker
	        			// rather than past a newline, which the +2 in the id substring relies on.
	        			startPosition = endIndex;
	        		  }
	     		  
	        		  result += "\n\n";	        	
	        		  for (int rightArrayIndex = 0; rightArrayIndex < rightArrayCount; rightArrayIndex++) {
	        			  if(true == TextUtils.isEmpty(rightArray[rightArrayIndex][1])) {
		        			  result += rightArray[rightArrayIndex][0] + " : " + "empty(size 0 string)" + "\n";
		        		  } else {
		        			  result += rightArray[rightArrayIndex][0] + " : " + rightArray[rightArrayIndex][1] + "\n";
		        		  }	        			  
	        		  }
	        	  } else {
	        		  // Replaces rather than appends, so a missing or empty file shows only this
	        		  // line.
	        		  result = "There is no id - value data in this phone.\n";
	        	  }
        	  }
        }
        return result;  	
    }
        
    /**
     * Get Data and Display them 
     *   
     */
    private void processShowInfo() {
    	
    	Log.v("CDA", "onCreate processShowInfo");
    	
    	// The flag is read again here, and the update flag is shown as a header row that cannot be
    	// clicked.
    	setContentView(R.layout.command_list);
    	TypedValue outValue = new TypedValue();
    	Resources r = getResources();
    	
    	mListView = (ListView)findViewById(R.id.list);    	
    	
        r.getValue("@FIHCDA@isCDAValid", outValue, false);
        
		if(outValue.coerceToString().equals("true")) {
			
			r.getValue("@FIHCDA@isCDAUpdate", outValue, false);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			TextView mListHeaderView;
			mListHeaderView = (TextView) inflater.inflate(R.layout.command_list_item, mListView, false);
			mListHeaderView.setText("IsCDAUpdate : " + outValue.coerceToString());
			// The header shifts list positions by one, so the click handler uses the id argument,
			// which ArrayAdapter reports as the item's index in mString, rather than position.
			mListView.addHeaderView(mListHeaderView, null, false);
			
			if(mCDACmdData != null && mCDACmdData.length > 0) {
	            
	            // Display list: the command keys, then the two extra entries, matching the
	            // mCDACmdContent slots index for index.
	            String[] mString = new String[mCDACmdData.length + 2];
	            for(int i = 0;i<mCDACmdData.length;i++) {
	            	mString[i] = mCDACmdData[i];
	            }	            
	            mString[mCDACmdData.length] = "System Property";
	            mString[mCDACmdData.length+1] = "Get value by ID";
	            
	            mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.command_list_item, mString));
	            mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
	    	      public void onItemClick(AdapterView<?> parent,
	    	        View view, int position, long id) {	    	    	  
	    	        Log.v("CDA", "Click item position : " + position + " id : " + id);	    	        
	    	        
	    	        //Check if data is empty, to start ShowInfoProc

	    	        String cmd = null;
	    	        int index = (int)id;
	    	        
	    	        if(mCDACmdData.length > index) {
	    	        	cmd = mCDACmdData[index];
	    	        } else if(mCDACmdData.length == index) {
	    	        	cmd = "System Property";
	    	        } else if(mCDACmdData.length+1 == index) {
	    	        	cmd = "Get value by ID";
	    	        }
	    	        
	    	    	// CommandContent starts at once with the cached text, which may still be null.
	    	    	// If that slot is empty, a ShowInfoProc reads it and starts CommandContent
	    	    	// again with the result.
	    	    	if(true != TextUtils.isEmpty(cmd)) {
	    		    	Intent it = new Intent("com.melrolia.CDA.ShowCommand");
	    		    	it.setClassName("com.melrolia.CDA", "com.melrolia.CDA.CommandContent");
	    		    	it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		    	it.putExtra("command", cmd);
	    		    	it.putExtra("content", mCDACmdContent[index]);	    		    	
	    		    	startActivity(it);
		    			 
		    			// Read it now if ReadInfoProc hasn't filled it yet
						if(true == TextUtils.isEmpty(mCDACmdContent[index])) {
							new ShowInfoProc().execute(index);
						}
					}
					
	    	      }
	    	    });
	            
	            // Reads every slot in index order in the background; until a slot is written, a
	            // click on it falls back to ShowInfoProc.
	            new ReadInfoProc().execute();
			}	else {
				String[] mString = new String[1];
				mString[0] = "There is no CDA data in this phone";
				mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.command_list_item, mString));
			}
		} else {
					
			String[] mString = new String[1];
			mString[0] = "There is no CDA mechanism in this phone";				
			mListView = (ListView)findViewById(R.id.list);
			mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.command_list_item, mString));
		}     
    }
    
    /**
     * Compares each command's plain key with a variant that inserts "2@" after the prefix. It
     * prints a line with the total time for all plain lookups and then for all variants (the
     * variants are timed first), then the keys whose two payloads differ. A last line gives the
     * difference count and the summed per-command times from an interleaved pass. If the flag is
     * not "true", only "0 0 0" is shown.
     */
    private void processCompareInfo() {
        
        Log.v("CDA", "onCreate processCompareInfo");
        
        setContentView(R.layout.main);
        TextView tContent = (TextView)findViewById(R.id.content);
        String sContent = "";    	
        TypedValue outValue = new TypedValue();
        Resources r = getResources();       
        // This local hides the field, so the comparison uses a fresh getSupportCmd result.
        String[] mCDACmdData;
        int diffCount = 0;
        long StartTime;
        long time1 = 0;
        long time2 = 0;
		long toaltime;
    
		r.getValue("@FIHCDA@isCDAValid", outValue, false);
		if(outValue.coerceToString().equals("true")) {
		      
			try {
				mCDACmdData = mCdautil.getSupportCmd();
				
				if(mCDACmdData != null) {
					
					StartTime = System.currentTimeMillis();
					
					for(int i = 0;i<mCDACmdData.length;i++) {
						String newCmd = mCDACmdData[i].replace("@FIHCDA@", "@FIHCDA@2@");
						r.getValue(newCmd, outValue, false);
						String xmlstr2 = outValue.coerceToString().toString();
					}
						
					time2 = System.currentTimeMillis()-StartTime;
					StartTime = System.currentTimeMillis();
					
					for(int i = 0;i<mCDACmdData.length;i++) {
						
						r.getValue(mCDACmdData[i], outValue, false);
						String xmlstr2 = outValue.coerceToString().toString();
					}					
					
					time1 = System.currentTimeMillis()-StartTime;
					sContent += time1 + " " + time2 + "\n";
					
					for(int i = 0;i<mCDACmdData.length;i++) {
						
						r.getValue(mCDACmdData[i], outValue, false);
						String xmlstr = outValue.coerceToString().toString();
						Log.v("CDA", "xmlstr : \n" + xmlstr);
						
						String newCmd = mCDACmdData[i].replace("@FIHCDA@", "@FIHCDA@2@");
						r.getValue(newCmd, outValue, false);
						String xmlstr2 = outValue.coerceToString().toString();
						Log.v("CDA", "xmlstr2 : \n" + xmlstr2);
						
						// A null coercion in either lookup throws, and the outer catch ends the
						// whole comparison with the counts gathered so far.
						if(0 == xmlstr.compareTo(xmlstr2)) {
							Log.v("CDA", "xmlstr and xmlstr2 is the SAME. !!!!!!!!!!!!!!");
						} else {							
							Log.v("CDA", "xmlstr and xmlstr2 is DIFFERENT. !!!!!!!!!!!!!!");
							diffCount++;
							sContent += mCDACmdData[i] + "\n";
						}						
					}
					
					// Second timing pass: both totals are reset and summed per command, each
					// measured from just before its own lookup through the string conversion.
					time1 = 0;
					time2 = 0;
					for(int i = 0;i<mCDACmdData.length;i++) {
						
						StartTime = System.currentTimeMillis();
						String newCmd = mCDACmdData[i].replace("@FIHCDA@", "@FIHCDA@2@");
						r.getValue(newCmd, outValue, false);						
						Log.v("CDATime", newCmd + " 2 get time : " + (System.currentTimeMillis()-StartTime));
						String xmlstr2 = outValue.coerceToString().toString();
						toaltime = System.currentTimeMillis()-StartTime;
						Log.v("CDATime", newCmd + " 2 total time : " + toaltime);						
						time2 += toaltime;						
						
						StartTime = System.currentTimeMillis();												
						r.getValue(mCDACmdData[i], outValue, false);						
						Log.v("CDATime", mCDACmdData[i] + " 1 get time : " + (System.currentTimeMillis()-StartTime));						
						xmlstr2 = outValue.coerceToString().toString();
						toaltime = System.currentTimeMillis()-StartTime;
						Log.v("CDATime", mCDACmdData[i] + " 1 total time : " + toaltime);
						time1 += toaltime;
					}
				}
				   
			} catch (Exception e) {
				e.printStackTrace();
			}				
				
		}
		
		sContent += diffCount + " " + time1 + " " + time2;
		
		tContent.setText(sContent);
    }
    
    /**
     * Reads one slot off the UI thread. Back on the UI thread it stores the text in the cache and
     * starts CommandContent again with SINGLE_TOP, so an instance already on top can receive the
     * text.
     */
    private class ShowInfoProc extends AsyncTask<Integer, Integer, Integer> {    	
    	
    	String cdaContent = null;
    	    	    	    
        protected Integer doInBackground(Integer... index) {        	
        	cdaContent = readCDAData(index[0]);
        	return index[0];
        }
        
        protected void onPostExecute(Integer result) {
        	// The range check keeps an out-of-range index from writing outside the cache; the
        	// index comes from doInBackground through the result.
        	if(mCDACmdContent.length > result.intValue() && result.intValue() >= 0) {
        		mCDACmdContent[result.intValue()] = cdaContent;
        		
        		Log.v("CDA", "send Intent");
        		Intent it = new Intent("com.melrolia.CDA.ShowCommand");
        		it.setClassName("com.melrolia.CDA", "com.melrolia.CDA.CommandContent");
    	    	it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	    	it.putExtra("command", "");
    	    	it.putExtra("content", mCDACmdContent[result.intValue()]);    	    		    	    	
    	    	startActivity(it);
        	}
    	}
    }
    
    /**
     * Fills every slot, including the two extra ones, in index order; since readCDAData returns a
     * filled slot unchanged, a slot a ShowInfoProc wrote first keeps its text.
     */
    private class ReadInfoProc extends AsyncTask<Integer, Integer, Integer> {    	
    	    	    	    
        protected Integer doInBackground(Integer... index) {  
        	for(int i = 0;i<mCDACmdContent.length;i++) { 
        		mCDACmdContent[i] = readCDAData(i);
        	}
        	return 0;
        }
    }   
    
    /**
     * Ends this app's whole process rather than only finishing the activity, which also resets
     * CDARunCount to 0 for the next launch.
     */
    private void CDABootFinish() {    	
    	
    	Log.v("CDA", "CDABootFinish");
    	/* @ Kill own process */
    	try {
    		android.os.Process.killProcess(android.os.Process.myPid());
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }
}
