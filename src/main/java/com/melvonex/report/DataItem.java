/*
 * Holds the definition of one report data item as plain mutable fields, each read and written
 * through a getter/setter pair. It also declares integer codes for the kind of value a field holds
 * and a separate set of display-mode codes.
 */
package com.melvonex.report;

public class DataItem {  
  private  String  name       ;  //名称
  private  String  describer  ;  //描述信息
  /**
   * Meant to hold one of the DATATYPE codes below, but setType stores any int without checking it.
   */
  private  int     type       ;  //数据类型,请参考数据类型常量
  private  int     length     ;  //长度
  /**
   * Stored independently of length. Nothing here checks that it fits within length.
   */
  private  int     declen     ;  //小数位数
  /**
   * Kept as plain text; this class never parses or evaluates it.
   */
  private  String  formula    ;  //计算表达式
  //------数据类型常量--------------------------------------------------------------
  public static final int DATATYPETEXT    = 0 ; //文本类型
  public static final int DATATYPENUMERIC = 1 ; //数值类型
  public static final int DATATYPEINTEGER = 2 ; //整型数据
  public static final int DATATYPEDATE    = 3 ; //日期型数据
  public static final int DATATYPEIMAGE   = 4 ; //图像类型
  public static final int DATATYPEHREF    = 5 ; //超链接类型
  //------数据显示属性--------------------------------------------------------------
  public static final int DEFAULT         = 0 ; 
  public static final int HIDDEN          = 1 ; 
  public static final int READONLY        = 2 ; 
  public static final int UPDATE          = 3 ; 
  //------DataItem Getter/Setter----------------------------------------------------
  public String  getName     ()                  { return name         ;}
  public void    setName     (String vName)      { name        =vName; }
  public String  getDescriber()                  { return describer    ;}
  public void    setDescriber(String vDescriber) { describer   =vDescriber;}
  public int     getType     ()                  { return type         ;}
  public void    setType     (int vType)         { type        =vType  ;}
  public int     getLength   ()                  { return length       ;}
  public void    setLength   (int vLength)       { length      =vLength;}
  public int     getDeclen   ()                  { return declen       ;}
  public void    setDeclen   (int vDeclen)       { declen      =vDeclen;}
  /**
   * Returns whatever setFormula last stored, or null if it was never called.
   */
  public String getformula   ()                  { return formula      ;}
  public void   setFormula   (String vFormula)   { formula =vFormula  ;}
}
