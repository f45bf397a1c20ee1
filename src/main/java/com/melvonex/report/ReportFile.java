/*
 * Reads an XML report definition into memory and answers questions about it. initializeReportFile
 * must run first: it checks the root element, copies its attributes into the fields, keeps the
 * document, then parses the main and the detail DataItem lists from it. The getters serve these
 * values afterwards, deriving default table names from the report code and testing membership in
 * the comma-separated key lists. Until initialization the item lists and table names are null, so
 * lookups on them throw.
 */
package com.melvonex.report;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportFile
{
  private String reportCode;//报表编码
  private String reportName;//报表名称
  private int    reportType;//报表类型
  /**
   * Comma-separated list of key item names, tested whole-name by isPrimaryKey.
   */
  private String primaryKey;//主键
  /**
   * Second comma-separated key list, tested the same way by isPrimaryKey2.
   */
  private String primaryKey2;//副主键
  private String statement;//报表语句
  private Document reportDocument;//报表文档

  private ArrayList mainDataItems = null;//主表数据项集
  private ArrayList detailDataItems = null;//细表数据项集

  /**
   * Both hold trimmed attribute values; an empty value makes the matching getter derive a name
   * from the report code instead.
   */
  private String mainTableName=null;//原始主表表名
  private String detailTableName=null;//原始细表表名

  /**
   * These values match the integer Type attribute read in initializeReportFile.
   */
  public  static final int ReportTypeSingleRecordReport   = 0;//单记录
  public  static final int ReportTypeMultiRecordReport    = 1;//多记录
  public  static final int ReportTypeOneToManyReport      = 2;//主－细

  //取报表编码
  public String getReportCode()
  {
    return reportCode;
  }

  //取报表名称
  public String getReportName()
  {
    return reportName;
  }

  //取报表类型
  public int getReportType()
  {
    return reportType;
  }

  //取得报表主键
  public String getPrimaryKey()
  {
    return primaryKey;
  }

  //取得副报表主键
  public String getPrimaryKey2()
  {
    return primaryKey2;
  }

    //设置主表表名
  public void setMainTableName(String vMainTableName)
  {
    mainTableName=vMainTableName;
  }

  //取得主表表名
  public String getMainTableName()
  {
    // A blank attribute falls back to TM_ plus the report code, so Code customer gives
    // TM_customer.
    if(mainTableName.equals(""))
    {
      return new StringBuffer("TM_").append(reportCode).toString();
    }
    else
    {
      return mainTableName;
    }
  }

  //设置细表表名
  public void setDetailTableName(String vDetailTableName)
  {
    detailTableName=vDetailTableName;
  }

  //取得细表表名
  public String getDetailTableName()
  {
    // Same rule with the TD_ prefix: Code customer gives TD_customer.
    if(detailTableName.equals(""))
    {
      return new StringBuffer("TD_").append(reportCode).toString();
    }
    else
    {
      return detailTableName;
    }
  }

  //报表是否是可变行
  public boolean isVarRow()
  {
    // Multi-record and master-detail reports have a variable number of rows; single-record and any
    // unknown type do not.
    if(reportType == ReportTypeSingleRecordReport)
    {
      return false;
    }
    else if(reportType == ReportTypeMultiRecordReport)
    {
      return true;
    }
    else if(reportType == ReportTypeOneToManyReport)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  //取得报表类型中文说明
  public String getReportTypeName()
  {
    // Any type outside 0 to 2 yields an empty name.
    if(reportType == ReportTypeSingleRecordReport)
    {
      return "单记录表";
    }
    else if(reportType == ReportTypeMultiRecordReport)
    {
      return "多记录表";
    }
    else if(reportType == ReportTypeOneToManyReport)
    {
      return "主－细表";
    }
    else
    {
      return "";
    }
  }

  //取主数据项集
  public ArrayList getMainDataItems()
  {
    return mainDataItems;
  }

  //取主数据项
  public DataItem getMainDataItem(String name)
  {
    DataItem dataItem;

    // Linear search by exact, case-sensitive name; the first match wins and null means no item has
    // that name. Names were trimmed when parsed, so the argument must be trimmed as well.
    for(int i=0;i<mainDataItems.size();i++)
    {
      dataItem=(DataItem)mainDataItems.get(i);
      if(name.equals(dataItem.getName()))
      {
        return dataItem;
      }
    }

    return null;
  }

  //取细数据项集
  public ArrayList getDetailDataItems()
  {
    return detailDataItems;
  }

  //取细数据项
  public DataItem getDetailDataItem(String name)
  {
    DataItem dataItem;

    // Same search over the detail items.
    for(int i=0;i<detailDataItems.size();i++)
    {
      dataItem=(DataItem)detailDataItems.get(i);
      if(name.equals(dataItem.getName()))
      {
        return dataItem;
      }
    }

    return null;
  }

  //是主键
  public boolean isPrimaryKey(String name)
  {
    // Wrapping both the list and the name in commas makes indexOf match whole names only: with
    // primaryKey code,name the list becomes ,code,name, and name gives ,name, which is found,
    // while nam gives ,nam, which is not. A space after a comma becomes part of the next name.
    String keys=new StringBuffer(",").append(primaryKey).append(",").toString();

    if(keys.indexOf(new StringBuffer(",").append(name).append(",").toString())>-1)
     return true;
    else
     return false;
  }

  //是副主键
  public boolean isPrimaryKey2(String name)
  {
    // Same whole-name test against the second key list.
    String keys=new StringBuffer(",").append(primaryKey2).append(",").toString();

    if(keys.indexOf(new StringBuffer(",").append(name).append(",").toString())>-1)
     return true;
    else
     return false;
  }

  //初始化报表文件
  public void initializeReportFile(Document reportDocument) throws Exception
  {
    Element elem = reportDocument.getDocumentElement();
    try
    {
      // A root other than ReportFile is rejected before any field is set.
      if(!(elem.getTagName()).equals("ReportFile"))
      {
        throw new Exception("非法表格定义文挡");
      }

      reportCode = elem.getAttribute("Code");
      reportName = elem.getAttribute("Name");
      // DOM getAttribute returns an empty string for an absent attribute, so an absent or
      // non-numeric Type throws NumberFormatException here.
      reportType = Integer.parseInt(elem.getAttribute("Type"));

      mainTableName=elem.getAttribute("MainTableName").trim();
      detailTableName=elem.getAttribute("DetailTableName").trim();

      primaryKey = elem.getAttribute("PrimaryKey");
      primaryKey2 = elem.getAttribute("PrimaryKey2");

      // The document must be stored before the two parse calls, which read it from this field.
      this.reportDocument = reportDocument;

      mainDataItems = parseMainDataItems();
      detailDataItems = parseDetailDataItems();
    }
    catch(Exception ex)
    {
      // Every failure in the block, whether a wrong root, a bad number or an absent item section,
      // ends here with the same message and without the original cause.
      throw new Exception("非法表格定义文挡");
    }
  }

  //分析主数据项
  private ArrayList parseMainDataItems()throws Exception
  {
    DataItem  dataItem;
    ArrayList dataItems=new ArrayList();
    Element elem;
    NodeList nodeList;

    if(reportDocument==null)
     throw new Exception("报表文档未初始化");

    elem=reportDocument.getDocumentElement();

    // getElementsByTagName searches all descendants and item(0) takes the first match; with no
    // MainDataItems element it returns null and the next line throws.
    elem=(Element)elem.getElementsByTagName("MainDataItems").item(0);

    nodeList=elem.getElementsByTagName("DataItem");

    // Runs once per DataItem in document order; an empty section gives an empty list.
    for(int index=0;index<=nodeList.getLength()-1;index++)
    {
      elem=(Element)nodeList.item(index);

      dataItem=new DataItem();

      dataItem.setName(elem.getAttribute("Name").trim());
      dataItem.setDescriber(elem.getAttribute("Describer"));
      // Type, Length and DecLen must all be integers, as an absent one is an empty string and
      // fails to parse.
      dataItem.setType(Integer.parseInt(elem.getAttribute("Type")));
      dataItem.setLength(Integer.parseInt(elem.getAttribute("Length")));
      dataItem.setDeclen(Integer.parseInt(elem.getAttribute("DecLen")));
      dataItem.setFormula(elem.getAttribute("Formula").trim());

      // index always equals the current size here, so this appends in document order.
      dataItems.add(index,dataItem);
    }

    return dataItems;
  }

  //分析细数据项
  private ArrayList parseDetailDataItems()throws Exception
  {
    DataItem  dataItem;
    ArrayList dataItems=new ArrayList();
    Element elem;
    NodeList nodeList;

    if(reportDocument==null)
      throw new Exception("报表文档未初始化");

    elem=reportDocument.getDocumentElement();

    // As with the main section, a definition without DetailDataItems makes the next line throw,
    // even for a single-record report, since both sections are always parsed.
    elem=(Element)elem.getElementsByTagName("DetailDataItems").item(0);

    nodeList=elem.getElementsByTagName("DataItem");

    for(int index=0;index<=nodeList.getLength()-1;index++)
    {
      elem=(Element)nodeList.item(index);

      dataItem=new DataItem();

      dataItem.setName(elem.getAttribute("Name").trim());
      dataItem.setDescriber(elem.getAttribute("Describer"));
      dataItem.setType(Integer.parseInt(elem.getAttribute("Type")));
      dataItem.setLength(Integer.parseInt(elem.getAttribute("Length")));
      dataItem.setDeclen(Integer.parseInt(elem.getAttribute("DecLen")));
      dataItem.setFormula(elem.getAttribute("Formula").trim());

      dataItems.add(index,dataItem);
    }

    return dataItems;
  }

  //取下一个兄弟元素节点
  private Element nextElement(Element element) {
        Node node;

        // Skips text, comment and other non-element siblings; null means no later element sibling
        // exists.
        for (node = element.getNextSibling(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element)node;
            }
        }

        return null;
  }


}
