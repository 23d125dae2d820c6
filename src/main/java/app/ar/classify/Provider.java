package app.ar.classify;

/** 针对拥有code、version、payload三个数据的对象 */
public interface Provider
{
  //标签
  String getLabel();
  //编码
  int getCode();
  //版本
  int getVersion();
  //数据
  byte[] getPayload();
  //对象转换
  String resolve(String data);
}
