/*
 * Writes a DOM document as GBK text: an XML declaration, the caller's DTD string, then the
 * document element printed recursively. Only elements, text and CDATA sections produce output;
 * comments, processing instructions and other node types are skipped. The byte-stream overload
 * wraps the stream in a GBK writer and delegates to the writer overload.
 */
package com.melvonex.report.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Title:XMLWriter </p>
 *
 * <p>Description: 把XML文档连同其DTD输出为GBK编码的文本</p>
 *
 */
public class XMLWriter
{
  //输出到字节流（GBK编码），返回前刷新
  public void print(Document document,OutputStream out,String dtd) throws Exception
  {
    Writer writer=new OutputStreamWriter(out,"GBK");
    print(document,writer,dtd);
    // The OutputStreamWriter buffers encoded bytes, so without this flush output could be lost;
    // the stream itself is left open.
    writer.flush();
  }

  //输出到字符流：XML声明、DTD、文档元素
  public void print(Document document,Writer out,String dtd) throws Exception
  {
    out.write("<?xml version=\"1.0\" encoding=\"GBK\" ?>");
    // The dtd text is written verbatim with no line break, so it must be empty or a complete
    // DOCTYPE; a null dtd makes write throw.
    out.write(dtd);
    printNode(document.getDocumentElement(),out);
  }

  //输出节点：元素、文本、CDATA段
  private void printNode(Node node,Writer out) throws Exception
  {
    switch(node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        Element elem=(Element)node;
        out.write("<"+elem.getTagName());
        NamedNodeMap attrs=elem.getAttributes();
        for(int i=0;i<attrs.getLength();i++)
        {
          Attr attr=(Attr)attrs.item(i);
          out.write(" "+attr.getName()+"=\""+escape(attr.getValue(),true)+"\"");
        }
        // The start tag is always closed and an end tag always follows, so an empty element prints
        // as <a></a>, never <a/>.
        out.write(">");
        for(Node child=elem.getFirstChild();child!=null;child=child.getNextSibling())
        {
          printNode(child,out);
        }
        out.write("</"+elem.getTagName()+">");
        break;
      case Node.TEXT_NODE:
        out.write(escape(node.getNodeValue(),false));
        break;
      case Node.CDATA_SECTION_NODE:
        out.write("<![CDATA["+node.getNodeValue()+"]]>");
        break;
    }
  }

  //转义标记字符，属性值中的引号及换行制表符也要转义
  private String escape(String value,boolean attribute)
  {
    StringBuffer sb=new StringBuffer();
    for(int i=0;i<value.length();i++)
    {
      char c=value.charAt(i);
      if(c=='&') sb.append("&amp;");
      else if(c=='<') sb.append("&lt;");
      else if(c=='>') sb.append("&gt;");
      else if(attribute&&c=='"') sb.append("&quot;");
      else if(attribute&&(c=='\n'||c=='\r'||c=='\t')) sb.append("&#").append((int)c).append(";");
      else sb.append(c);
    }
    return sb.toString();
  }
}
