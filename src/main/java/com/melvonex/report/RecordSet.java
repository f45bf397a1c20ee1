/*
 * Builds an in-memory XML table as a DOM document, with an inline DTD naming a RecordSet root and
 * empty Record rows whose columns are attributes col1 to colN. The constructor fixes the column
 * count and parses the empty document. Each newDetailData call appends a row and makes it current.
 * setColValue then fills columns of that current row only.
 */
package com.melvonex.report;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecordSet{
  private     Document    recordSetDocument  = null ;
  private     String      recordSetDocumentDTD = ""   ;
  private     ArrayList   detailDatas        = new ArrayList();
  /**
   * Stays -1 until the first newDetailData call, which is how setColValue detects that no row
   * exists yet.
   */
  private     int         recordIndex        = -1   ;
  private     int         cols               = 0    ;

  public RecordSet(String name,int cols) throws Exception{
    String xml="";
    xml = "<?xml version=\"1.0\" encoding=\"GBK\" ?>\n";
    xml += "<!DOCTYPE RecordSet ["+"\n";

    xml += "<!ELEMENT RecordSet (Record)*>"+"\n";
    xml  += "<!ATTLIST RecordSet "+"\n";
    xml  += " Name CDATA  \"\" "+"\n";
    xml  += " Rows CDATA  \"\" "+"\n";
    xml  += " Cols CDATA  \"\" "+"\n";
    xml  += ">"+"\n";
    // one CDATA attribute per column: col1..colN
    xml += "<!ELEMENT Record EMPTY>"+"\n";
    xml += "<!ATTLIST Record "+"\n";
    // With cols=3 this declares col1, col2 and col3; with cols=0 no column attribute is declared,
    // and every setColValue call is rejected.
    for(int col=1;col<=cols;col++) xml+="col"+col+" CDATA  \"\" "+"\n";
    xml += ">"+"\n";
    xml+="]>"+"\n";
    // keep the DOCTYPE part without the XML declaration
    recordSetDocumentDTD = xml.substring(xml.indexOf("?>") + 2);
    xml += "<RecordSet></RecordSet>" ;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder parser = factory.newDocumentBuilder();
    // The bytes are encoded as GBK to match the encoding in the XML declaration, so the parser
    // decodes them the same way.
    InputStream it = new ByteArrayInputStream(xml.getBytes("GBK"));
    recordSetDocument = parser.parse(it);
    this.cols=cols;
		recordSetDocument.getDocumentElement().setAttribute("Name",name);
		recordSetDocument.getDocumentElement().setAttribute("Cols",Integer.toString(cols));
		recordSetDocument.getDocumentElement().setAttribute("Rows","0");
  }
  
  public void newDetailData() throws Exception{
    Element elem   = recordSetDocument.createElement("Record");
    Element parent = recordSetDocument.getDocumentElement()  ;
    parent.appendChild(elem);
    detailDatas.add(detailDatas.size(),elem);
    // After three calls, recordIndex is 2 and Rows is "3"; earlier rows cannot be made current
    // again.
    recordIndex=detailDatas.size()-1;
    parent.setAttribute("Rows", Integer.toString(detailDatas.size()) );
  }

  public void setColValue(int col,String value) throws Exception{
    if (recordIndex==-1) throw new Exception("当前记录为空！");
    // Valid column numbers run from 1 to cols inclusive, matching the declared attribute names.
    if (col<=0 || col>cols) throw new Exception("列号超出有效范围:1-"+Integer.toString(cols));
    Element elem = (Element) detailDatas.get(recordIndex)  ;
    elem.setAttribute("col" + col, value);
  }
   
  public Document getRecordSetDocument(){
    return recordSetDocument;
  }

  public String getRecordSetDocumentDTD(){
    return recordSetDocumentDTD;
  }
  
}
