/*
 * Keeps one report's data as an XML DOM document whose internal DTD is generated from a ReportFile
 * template: one MainData element carries the main data items as attributes, each DetailData
 * element is one detail record, and ImageData elements hold image contents in CDATA sections under
 * numeric ids. Image-typed items store only that id in their attribute, and the accessors resolve
 * it through the image cache. Detail records are reached through a cursor over a cached list of
 * DetailData elements. After the document changes outside the add and drop methods,
 * refreshDetailData and refreshImageData must run to resynchronise the caches and the next free
 * image id. Typed getters and setters convert to and from the stored strings, and absent values
 * are stored as NULLVALUE.
 */
package com.melvonex.report;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportData
{

    /**
     * Null until the constructor parses the generated XML; getRootElement throws while it is null.
     */
    private Document         reportDataDocument=null;
    /**
     * DetailData elements in document order; recordIndex indexes into this list, not into the DOM.
     */
    private ArrayList detailDatas=new ArrayList();
    /**
     * ImageData elements, searched linearly by their imageid attribute.
     */
    private ArrayList imageDatas=new ArrayList();
    /**
     * -1 means the cursor is before the first record, and the detail accessors throw in that
     * state; a value equal to the list size means it has run past the end.
     */
    private int    recordIndex=-1;
    /**
     * Everything after the XML declaration up to and including the closing "]>" line, so it can be
     * placed in front of a serialized ReportData body.
     */
    private String reportDocumentDTD="";
    /**
     * Template code captured at construction; loadReportData compares incoming documents against
     * it.
     */
    private String reportcode="";
    private ReportFile reportFile=null;
    /**
     * Highest image id seen or assigned; each new image gets this value plus one, e.g. loaded ids
     * 3 and 7 leave 7, so the next image is stored as 8.
     */
    private int freeImageId=0;
    /**
     * The DTD declares this as the default of every data item, so an attribute never set reads
     * back as NULLVALUE and the getters return null; a caller storing the literal text NULL also
     * reads back null.
     */
    public  static final  String  NULLVALUE="NULL";

    /**
     * Parses a stream and returns the root's ReportCode attribute, which DOM returns as an empty
     * string when it is neither present nor defaulted.
     */
    public static String parseReportCode(InputStream in)throws Exception{
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        // internal DTD subsets stay usable, external entities and DTDs are not resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        DocumentBuilder        builder=factory.newDocumentBuilder();
        Document document=builder.parse(in);
        Element  root=document.getDocumentElement();
        return root.getAttribute("ReportCode");
    }

    /**
     * Encodes to GBK bytes, the encoding the constructor declares, so text produced by this class
     * parses back with the same characters.
     */
    public static String parseReportCode(String in)throws Exception{
        InputStream it=new ByteArrayInputStream(in.getBytes("GBK"));
        return parseReportCode(it);
    }

    /**
     * Builds the DTD from the template, then parses a minimal document against it so that default
     * attribute values are in place from the start.
     */
    public ReportData(ReportFile reportFile) throws Exception{
         String xml="";
         xml = "<?xml version=\"1.0\" encoding=\"GBK\" ?>\n";
         xml += "<!DOCTYPE ReportData [" +"\n";
         // Exactly one MainData must come first, followed by any mix of detail rows, errors and
         // images.
         xml += "<!ELEMENT ReportData (MainData,(DetailData|FormulaError|ImageData)*)>" +"\n";
         xml += "<!ATTLIST ReportData " +"\n";
         // The template code becomes the default of ReportCode, so getReportCode returns it even
         // though the attribute is never written.
         xml += " ReportCode CDATA  \""+reportFile.getReportCode()+"\" " +"\n";
         xml += ">" +"\n";
         xml += "<!ELEMENT FormulaError EMPTY>" +"\n";
         xml += "<!ATTLIST FormulaError " +"\n";
         xml += " DataItem CDATA  \"\" " +"\n";
         xml += " Formula CDATA  \"\" " +"\n";
         xml += " Reason CDATA  \"\" " +"\n";
         xml += ">" +"\n";
         xml += "<!ELEMENT MainData EMPTY>" +"\n";
         xml += "<!ELEMENT DetailData EMPTY>" +"\n";
         ArrayList dataitems=reportFile.getMainDataItems();
         String mainDataAttrib="";
         // One declaration line per item, e.g. items A and B give A CDATA "NULL" and B CDATA
         // "NULL" on separate lines.
         for (int index=0;index<=dataitems.size()-1;index++){
             DataItem dataitem=(DataItem)dataitems.get(index);
             mainDataAttrib+=dataitem.getName()+" CDATA \""+NULLVALUE+"\"" +"\n";
         }
         // With no items the ATTLIST is left out entirely, since an empty attribute list
         // declaration would be malformed.
         if (!mainDataAttrib.equals("")){
           xml += "<!ATTLIST MainData "+"\n";
           xml += mainDataAttrib;
           xml += ">" +"\n";
         }
         dataitems=reportFile.getDetailDataItems();
         String detailDataAttrib="";
         for (int index=0;index<=dataitems.size()-1;index++){
             DataItem dataitem=(DataItem)dataitems.get(index);
             detailDataAttrib+=dataitem.getName()+" CDATA \""+NULLVALUE+"\"" +"\n";
         }
         if (!detailDataAttrib.equals("")){
           xml += "<!ATTLIST DetailData "+"\n";
           xml += detailDataAttrib;
           xml += ">" +"\n";
         }
         xml += "<!ELEMENT ImageData (#PCDATA)>"+"\n";
         xml += "<!ATTLIST ImageData "+"\n";
         xml += " imageid CDATA #REQUIRED"+"\n";
         xml += ">"+"\n";
         xml += "]>" +"\n";
         // The offset of "?>" plus 2 keeps the leading newline and everything through "]>\n".
         this.reportDocumentDTD=xml.substring(xml.indexOf("?>")+2);
         // The document starts with an empty MainData and no detail rows; every main value comes
         // from the DTD defaults.
         xml+="<ReportData><MainData></MainData></ReportData>";
         DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
         DocumentBuilder builder=factory.newDocumentBuilder();
         InputStream it=new ByteArrayInputStream(xml.getBytes("GBK"));
         reportDataDocument=builder.parse(it);
         // Read back from the parsed document, so it equals the template code via the declared
         // default.
         this.reportcode=this.getReportCode();
         this.reportFile=reportFile;
         // Both refreshes run on the fresh document, leaving the caches empty and the cursor at
         // -1.
         this.refreshDetailData();
         this.refreshImageData();
    }

    /**
     * Accepts an externally built document; unset attributes read as NULLVALUE only if its own DTD
     * declares those defaults, otherwise getAttribute yields an empty string.
     */
    public void  loadReportData(Document reportDataDocument) throws Exception{
        if (!reportDataDocument.getDocumentElement().getTagName().equals("ReportData")){
            throw new Exception("非法表格数据文档");
        }
        this.reportDataDocument=reportDataDocument;
        // ReportCode is taken from the incoming document, explicit or defaulted, and compared
        // ignoring case.
        if (!this.reportcode.equalsIgnoreCase(this.getReportCode())){
            throw new Exception("装入的表格数据对象与表格模板（"+this.reportcode+"）不匹配");
        }
        this.refreshDetailData();
        this.refreshImageData();
    }

    public ReportFile getReportFile(){
         return this.reportFile;
    }

    /**
     * Without a refresh the search starts at the current record, so the cursor must already be on
     * a row.
     */
    public boolean locateDetailData(Properties keyValues) throws Exception{
        return this.locateDetailData(keyValues,false);
    }

    /**
     * Walks forward from the cursor until every key's detail value equals the given one, leaving
     * the cursor on that row; e.g. with three rows, the cursor at 0 and a match at row 2, rows 0
     * and 1 fail, two nextDetailData calls reach row 2, and it returns true.
     */
    public boolean locateDetailData(Properties keyValues,boolean refresh) throws Exception{
        if (keyValues.size()==0){
          throw new Exception("没有指定任何行定位数据项！");
        }
        // Rebuilding resets the cursor to -1, so one step puts it on the first row.
        if (refresh){
          this.refreshDetailData();
          this.nextDetailData();
        }
        if ((this.recordIndex>=this.detailDatas.size())||(this.recordIndex==-1)){
            return false;
        }
        // At most size rounds, which is enough because the cursor only moves forward; without a
        // match it ends past the last row.
        for (int i=0;i<this.detailDatas.size();i++){
            Enumeration enumeration=keyValues.keys();
            boolean exist=true;
            while (enumeration.hasMoreElements()){
                String name=(String)enumeration.nextElement();
                String value=this.getDetailDataAttrib(name);
                // Values come through getDetailDataAttrib, so NULL rows read as null and never
                // match, image items compare image contents, and an unknown key throws.
                if ((value==null)||(!value.equals(keyValues.getProperty(name)))){
                    exist=false;
                    break;
                }
            }
            if (exist){
                return true;
            }
            if (!this.nextDetailData()){
                return false;
            }
        }
        return false;
    }

    public  Document getReportDocument(){
          return this.reportDataDocument;
    }

    public String getReportCode()throws Exception{
          Element elem=this.getRootElement();
          return elem.getAttribute("ReportCode");
    }

    public String getReportDocumentDTD(){
          return this.reportDocumentDTD;
    }

    /**
     * Only template main items are accepted; for image items the attribute gets a fresh id while
     * the content goes into a new ImageData, e.g. with freeImageId 7 the image is stored under 8
     * and the attribute is set to "8".
     */
    public void setMainDataAttrib(String name,String value) throws Exception{
         DataItem item=this.getMainDataItem(name);
         if (item==null){
             throw new Exception("主数据项 "+name+" 不存在");
         }
         Element elem=this.getRootElement();
         // The constructor always creates MainData and the DTD requires it, so item(0) is present.
         elem=(Element)elem.getElementsByTagName("MainData").item(0);
         if (item.getType()==DataItem.DATATYPEIMAGE){
             // 先删除已经存在的照片信息
             String oldImageId=elem.getAttribute(name);
             if ((oldImageId!=null)&&(!oldImageId.equals(NULLVALUE))&&(!oldImageId.equals(""))){
                 this.removeImageData(oldImageId);
             }
             // 再设置照片的新信息
             if ((value!=null)&&(!value.equals(NULLVALUE))&&(!value.equals(""))){
                 this.freeImageId++;
                 this.setImageData(Integer.toString(this.freeImageId),value);
                 value=Integer.toString(this.freeImageId);
             }
         }
         // For image items a null, empty or NULL value leaves no image; null is stored as the
         // sentinel, while an empty string is stored as is.
         value=(value==null)?NULLVALUE:value;
         elem.setAttribute(name,value);
    }

    public void setMainDataAttribForString(String name,String value) throws Exception{
       setMainDataAttrib(name,value);
    }

    public void setMainDataAttribForLong(String name,long value) throws Exception{
       setMainDataAttrib(name,Long.toString(value));
    }

    public void setMainDataAttribForInt(String name,int value) throws Exception{
       setMainDataAttrib(name,Integer.toString(value));
    }

    public void setMainDataAttribForDouble(String name,double value) throws Exception{
       setMainDataAttrib(name,Double.toString(value));
    }

    public void setMainDataAttribForFloat(String name,float value) throws Exception{
       setMainDataAttrib(name,Float.toString(value));
    }

    /**
     * A null date becomes null through dateToString and is stored as NULLVALUE; milliseconds are
     * dropped by the format.
     */
    public void setMainDataAttribForDate(String name,java.util.Date value) throws Exception{
       setMainDataAttrib(name,dateToString(value));
    }

    /**
     * Mirrors setMainDataAttrib: image items return the stored content, not the id, and null when
     * no id is stored.
     */
    public String getMainDataAttrib(String name) throws Exception{
         DataItem item=this.getMainDataItem(name);
         if (item==null){
             throw new Exception("主数据项 "+name+" 不存在");
         }
         Element elem=this.getRootElement();
         elem=(Element)elem.getElementsByTagName("MainData").item(0);
         if (item.getType()==DataItem.DATATYPEIMAGE){
             String imageid=elem.getAttribute(name);
             if ((imageid==null)||(imageid.equals(NULLVALUE))||(imageid.equals(""))){
                 return null;
             }
             else{
                 return this.getImageData(imageid);
             }
         }
         else{
             // Only the sentinel maps to null; an empty attribute is returned as an empty string.
             return (elem.getAttribute(name).equals(NULLVALUE))?null:elem.getAttribute(name);
         }
   }

   public String getMainDataAttribForString(String name) throws Exception{
       return getMainDataAttrib(name);
   }

   public long getMainDataAttribForLong(String name) throws Exception{
       String value=getMainDataAttrib(name);
       // A null value gives 0, but an empty string reaches parseLong and throws
       // NumberFormatException.
       return (value==null)?0:Long.parseLong(value);
   }

   public int getMainDataAttribForInt(String name) throws Exception{
       String value=getMainDataAttrib(name);
       return (value==null)?0:Integer.parseInt(value);
   }

   public double getMainDataAttribForDouble(String name) throws Exception{
       String value=getMainDataAttrib(name);
       return (value==null)?0:Double.parseDouble(value);
   }

    public float getMainDataAttribForFloat(String name) throws Exception{
       String value=getMainDataAttrib(name);
       return (value==null)?0:Float.parseFloat(value);
   }

    public java.util.Date getMainDataAttribForDate(String name) throws Exception{
       String value=getMainDataAttrib(name);
       return (value==null)?null:stringToDate(value);
   }

   /**
    * Errors are appended at the end of the root and are not cached; no reader here looks at them.
    */
   public void addError(String dataItem,String formula,String reason) throws Exception{
         Element elem=this.reportDataDocument.createElement("FormulaError");
         elem.setAttribute("DataItem",dataItem);
         elem.setAttribute("Formula",formula);
         elem.setAttribute("Reason",reason);
         Element parent=this.getRootElement();
         parent.appendChild(elem);
   }

   /**
    * getElementsByTagName searches all descendants in document order; the cursor returns to before
    * the first record.
    */
   public void refreshDetailData() throws Exception{
       Element elem=this.getRootElement();
       NodeList nodeList=elem.getElementsByTagName("DetailData");
       this.detailDatas.clear();
       for (int index=0;index<=nodeList.getLength()-1;index++){
           this.detailDatas.add(index,nodeList.item(index));
       }
       this.recordIndex=-1;
   }

   /**
    * Besides caching, raises freeImageId to the largest numeric id so new images do not reuse an
    * existing one.
    */
   public void refreshImageData() throws Exception{
       Element elem=this.getRootElement();
       NodeList nodeList=elem.getElementsByTagName("ImageData");
       this.imageDatas.clear();
       for (int index=0;index<=nodeList.getLength()-1;index++){
           this.imageDatas.add(index,nodeList.item(index));
           // 新图像编号须越过已有的编号
           String imageid=((Element)nodeList.item(index)).getAttribute("imageid");
           // At most nine digits keeps parseInt within int range; other ids are cached but do not
           // affect numbering.
           if (imageid.matches("[0-9]{1,9}")){
               this.freeImageId=Math.max(this.freeImageId,Integer.parseInt(imageid));
           }
       }
   }

   public int  getRecordAmount(){
       return this.detailDatas.size();
   }

   /**
    * The cursor moves even past the end, so the usual loop is while (nextDetailData()) and each
    * call after the end keeps incrementing.
    */
   public boolean nextDetailData(){
         this.recordIndex++;
         if (this.recordIndex>=this.detailDatas.size()){
             return false;
         }
         return true;
   }

    /**
     * Same image handling as setMainDataAttrib, applied to the current row; with the cursor past
     * the end the list lookup throws IndexOutOfBoundsException.
     */
    public void setDetailDataAttrib(String name,String value) throws Exception{
         if (this.recordIndex==-1){
             throw new Exception("当前记录为空！");
         }
         DataItem item=this.getDetailDataItem(name);
         if (item==null){
             throw new Exception("明细数据项 "+name+" 不存在");
         }
         Element elem=(Element)this.detailDatas.get(this.recordIndex);
         if (item.getType()==DataItem.DATATYPEIMAGE){
             // 先删除已经存在的照片信息
             String oldImageId=elem.getAttribute(name);
             if ((oldImageId!=null)&&(!oldImageId.equals(NULLVALUE))&&(!oldImageId.equals(""))){
                 this.removeImageData(oldImageId);
             }
             if ((value!=null)&&(!value.equals(NULLVALUE))&&(!value.equals(""))){
                 // 再设置照片的新信息
                 this.freeImageId++;
                 this.setImageData(Integer.toString(this.freeImageId),value);
                 value=Integer.toString(this.freeImageId);
             }
         }
         value=(value==null)?NULLVALUE:value;
         elem.setAttribute(name,value);
    }

    public void setDetailDataAttribForString(String name,String value) throws Exception{
        setDetailDataAttrib(name,value);
    }

    public void setDetailDataAttribForLong(String name,long value) throws Exception{
        setDetailDataAttrib(name,Long.toString(value));
    }

    public void setDetailDataAttribForInt(String name,int value) throws Exception{
        setDetailDataAttrib(name,Integer.toString(value));
    }

    public void setDetailDataAttribForDouble(String name,double value) throws Exception{
        setDetailDataAttrib(name,Double.toString(value));
    }

    public void setDetailDataAttribForFloat(String name,float value) throws Exception{
        setDetailDataAttrib(name,Float.toString(value));
    }

    public void setDetailDataAttribForDate(String name,java.util.Date value) throws Exception{
        setDetailDataAttrib(name,dateToString(value));
    }

    /**
     * Same resolution rules as getMainDataAttrib, read from the current row.
     */
    public String getDetailDataAttrib(String name) throws Exception{
         if (this.recordIndex==-1){
             throw new Exception("当前记录为空！");
         }
         DataItem item=this.getDetailDataItem(name);
         if (item==null){
             throw new Exception("明细数据项 "+name+" 不存在");
         }
         Element elem=(Element)this.detailDatas.get(this.recordIndex);
         if (item.getType()==DataItem.DATATYPEIMAGE){
             String imageid=elem.getAttribute(name);
             if ((imageid==null)||(imageid.equals(NULLVALUE))||(imageid.equals(""))){
                 return null;
             }
             else{
                 return this.getImageData(imageid);
             }
         }
         else{
              return (elem.getAttribute(name).equals(NULLVALUE))?null:elem.getAttribute(name);
        }
    }

    public String getDetailDataAttribForString(String name) throws Exception{
        return getDetailDataAttrib(name);
    }

    public long getDetailDataAttribForLong(String name) throws Exception{
        String value=getDetailDataAttrib(name);
        // A null value gives 0; an empty string throws in parseLong.
        return (value==null)?0:Long.parseLong(value);
    }

    public int getDetailDataAttribForInt(String name) throws Exception{
        String value=getDetailDataAttrib(name);
        return (value==null)?0:Integer.parseInt(value);
    }

    public double getDetailDataAttribForDouble(String name) throws Exception{
        String value=getDetailDataAttrib(name);
        return (value==null)?0:Double.parseDouble(value);
    }

    public float getDetailDataAttribForFloat(String name) throws Exception{
        String value=getDetailDataAttrib(name);
        return (value==null)?0:Float.parseFloat(value);
    }

    public java.util.Date getDetailDataAttribForDate(String name) throws Exception{
        String value=getDetailDataAttrib(name);
        return (value==null)?null:stringToDate(value);
    }

    /**
     * The new row goes after any existing children, including images and errors, and becomes the
     * current record.
     */
    public void newDetailData() throws Exception{
         Element elem = this.reportDataDocument.createElement("DetailData");
         Element parent=this.getRootElement();
         parent.appendChild(elem);
         this.detailDatas.add(this.detailDatas.size(),elem);
         this.recordIndex=this.detailDatas.size()-1;
    }

    /**
     * The cursor steps back so the next nextDetailData lands on the row that followed, e.g. rows 0
     * to 3, cursor 2 dropped, cursor becomes 1 and the next step reaches the former row 3.
     */
    public void dropDetailData() throws Exception{
         if (this.recordIndex<=-1) return;
         Element parent=this.getRootElement();
         parent.removeChild((Node)this.detailDatas.get(this.recordIndex));
         this.detailDatas.remove(this.recordIndex);
         this.recordIndex--;
    }

    /**
     * Removes only the cached rows from the root; ImageData elements they referenced stay in the
     * document.
     */
    public void dropDetailDatas() throws Exception{
         Element parent=this.getRootElement();
         for (int index=0;index<=this.detailDatas.size()-1;index++){
            parent.removeChild((Node)this.detailDatas.get(index));
         }
         this.detailDatas.clear();
         this.recordIndex=-1;
    }

   /**
    * Answers from the template alone, whatever the document contains.
    */
   public boolean haveMainDataItem(String name){
      if (this.reportFile.getMainDataItem(name)!=null){
          return true;
      }
      return false;
   }

   public boolean haveDetailDataItem(String name){
      if (this.reportFile.getDetailDataItem(name)!=null){
          return true;
      }
      return false;
   }

    private DataItem getMainDataItem(String name){
        return this.reportFile.getMainDataItem(name);
    }

    private DataItem getDetailDataItem(String name){
         return this.reportFile.getDetailDataItem(name);
    }

    /**
     * The content is wrapped in a CDATA section so markup characters in it are kept as text.
     */
    private void setImageData(String imageid,String data) throws Exception{
         Element elem = this.reportDataDocument.createElement("ImageData");
         elem.setAttribute("imageid",imageid);
         CDATASection cdata=reportDataDocument.createCDATASection(data);
         elem.appendChild(cdata);
         Element parent=this.getRootElement();
         parent.appendChild(elem);
         this.imageDatas.add(elem);
    }

    /**
     * Removes the first element with a matching id from both the DOM and the cache; an unknown id
     * does nothing.
     */
    private void removeImageData(String imageid) throws Exception{
        for (int i=0;i<this.imageDatas.size();i++){
            Element elem=(Element)this.imageDatas.get(i);
            if (elem.getAttribute("imageid").equals(imageid)){
                Element parent=this.getRootElement();
                parent.removeChild(elem);
                this.imageDatas.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the value of the first child node, or null when no element carries the id.
     */
    private String getImageData(String imageid) throws Exception{
        String data=null;
        for (int i=0;i<this.imageDatas.size();i++){
            Element elem=(Element)this.imageDatas.get(i);

            if (elem.getAttribute("imageid").equals(imageid)){
                data=elem.getFirstChild().getNodeValue();
                break;
            }
        }
        return data;
    }

   private Element getRootElement() throws Exception{
       if (this.reportDataDocument==null){
           throw new Exception("表格文档对象未初始化！");
       }
       return this.reportDataDocument.getDocumentElement();
   }

   /**
    * A new formatter is made per call because SimpleDateFormat keeps mutable state; the pattern
    * keeps second precision.
    */
   private String dateToString(java.util.Date dt){
        if (dt==null)
            return null;
        java.text.SimpleDateFormat df=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(dt);
   }

   /**
    * Parses the same pattern that dateToString writes, in the default time zone.
    */
   private java.util.Date stringToDate(String str) throws Exception{
       if (str==null)
            return null;
        java.text.SimpleDateFormat df=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.parse(str);
   }

}
