/*
 * 替身：Microsoft SQL Server 及其旧 JDBC 驱动（com.microsoft.jdbc.sqlserver.SQLServerDriver）。
 * SQL Server 无法在此运行，本驱动把 jdbc:microsoft:sqlserver: 连接交给内存中的 H2 数据库
 * （SQL Server 模式，以 URL 中的 DatabaseName 命名，JVM 存活期间保留）。
 * 语句中只改写一种写法：SQL Server 的 "alter table T add c1 ...,c2 ..." 改为 H2 接受的
 * "alter table T add (c1 ...,c2 ...)"，其余语句原样执行。
 */
package com.microsoft.jdbc.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver
{
  private static final String PREFIX="jdbc:microsoft:sqlserver:";
  private static final Pattern DATABASE=Pattern.compile("(?i);DatabaseName=([^;]*)");
  private static final Pattern ALTER_ADD=Pattern.compile("(?is)(\\s*alter\\s+table\\s+\\S+\\s+add\\s+)([^(].*)");
  private static final Driver h2=new org.h2.Driver();

  static
  {
    try
    {
      DriverManager.registerDriver(new SQLServerDriver());
    }
    catch(SQLException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  public Connection connect(String url,Properties info) throws SQLException
  {
    if(!acceptsURL(url)) return null;
    Matcher m=DATABASE.matcher(url);
    String database=m.find()?m.group(1):"master";
    // Unlike the real driver, no SQL Server is contacted: each call opens the H2 memory database
    // named by DatabaseName, or "master" when the URL has none, and its data exists only inside
    // this JVM.
    Connection conn=h2.connect("jdbc:h2:mem:"+database+";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1",info);
    return (Connection)wrap(conn,Connection.class);
  }

  //Connection 与 Statement 的代理：Statement 执行的语句先经 rewrite
  private static Object wrap(final Object target,Class type)
  {
    return Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(),new Class[]{type},new InvocationHandler()
    {
      public Object invoke(Object proxy,Method method,Object[] args) throws Throwable
      {
        if(target instanceof Statement&&args!=null&&args.length>0&&args[0] instanceof String)
        {
          args[0]=rewrite((String)args[0]);
        }
        try
        {
          Object result=method.invoke(target,args);
          return method.getReturnType()==Statement.class?wrap(result,Statement.class):result;
        }
        catch(InvocationTargetException ex)
        {
          throw ex.getCause();
        }
      }
    });
  }

  //"alter table T add c1 ...,c2 ..." -> "alter table T add (c1 ...,c2 ...)"
  static String rewrite(String sql)
  {
    // Only a comma outside parentheses triggers the rewrite, e.g. "alter table T add a int,b int"
    // becomes "alter table T add (a int,b int)", while "add c decimal(10,2)" is unchanged because
    // its comma is at depth 1.
    Matcher m=ALTER_ADD.matcher(sql);
    if(!m.matches()) return sql;
    int depth=0;
    String columns=m.group(2);
    for(int i=0;i<columns.length();i++)
    {
      char c=columns.charAt(i);
      if(c=='(') depth++;
      else if(c==')') depth--;
      else if(c==','&&depth==0) return m.group(1)+"("+columns+")";
    }
    return sql;
  }

  public boolean acceptsURL(String url)
  {
    return url!=null&&url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url,Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
