/*
 * Holds one folder record (folder id, parent id, name) and converts it to and from its stored byte
 * form. getBytes writes two ints and then a UTF string, and the byte-array constructor reads them
 * back in that same order. A parse failure leaves a field at -1 or null, so isValid rejects the
 * folder and getBytes returns null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CcRmsFolder {
  public int m_recordId = -1;
  public int m_folderId = -1;
  public int m_parentId = -1;
  public String m_folderName = null;

  // 새 객체 생성
  public CcRmsFolder(int folderId, int parentId, String folderName)
  {
    m_folderId = folderId;
    m_parentId = parentId;
    m_folderName = folderName;
    // m_recordId remains -1.
  }

  // 기존 데이터로 객체 생성
  public CcRmsFolder(int recordId, byte[] record)
  {
    try
    {
      ByteArrayInputStream ba = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(ba);

      m_folderId = in.readInt();
      m_parentId = in.readInt();
      m_folderName = in.readUTF();
      // Set only after all three reads succeed, so a truncated record keeps the id at -1.
      m_recordId = recordId;

      ba.close(); in.close();
    } catch(Exception ee)
    {
      ;
    }
  }

  /*
   * 폴더 id가 양수이고 부모 id가 0 이상이며 이름이 있을 때 유효한 객체로 판단한다
   */
  public boolean isValid()
  {
    return m_folderId > 0 && m_parentId >= 0 && m_folderName != null;
  }

  // RMS에 저장하기 위한 형태로 반환
  public byte[] getBytes()
  {
    byte[] ret = null;
    if(isValid())
    {
      try
      {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ba);

        // The write order must match the reads in the byte-array constructor.
        out.writeInt(m_folderId);
        out.writeInt(m_parentId);
        out.writeUTF(m_folderName);

        ret = ba.toByteArray();
        ba.close(); out.close();
      } catch(Exception ee)
      {
        ;
      }
    }
    return ret;
  }
}
