/*
 * Turns the text of an S-record file into byte images that callers read 128-byte block by block.
 * parse resets the images and the version, then checks each record's form, byte count and
 * checksum. It copies each data byte by address into the program-flash or data-flash image and
 * marks that byte as set. hasData and hasBlockData tell whether a block holds any set byte, and
 * getByte and getBlockByte read from the images.
 */
package unnamed;

/**
 * The Wi-Fi unit's firmware as read from a Motorola S-record file: the 1 MiB program flash
 * (addresses 0xFFE00000-0xFFEFFFFF and 0xFFF00000-0xFFFFFFFF, offset = address & 0xFFFFF), the
 * 8 KiB data flash at 0x00100000 (64 blocks of 128 bytes, numbered 0x8000-0x803F) and the version
 * given as the last number of the S0 header text. Bytes no record sets stay erased (0xFF).
 */
public class FirmwareImage
{
   public static final int FLASH_SIZE = 0x100000;
   public static final int DATA_FLASH = 0x00100000;
   public static final int DATA_FLASH_SIZE = 0x2000;

   public byte[] flash = new byte[FLASH_SIZE];
   public boolean[] flashSet = new boolean[FLASH_SIZE];
   public byte[] dataFlash = new byte[DATA_FLASH_SIZE];
   public boolean[] dataFlashSet = new boolean[DATA_FLASH_SIZE];
   public double version = -1.0;
   public String versionText = "";

   /** Reads the records; 0 when every record is well formed, -1 otherwise. */
   public int parse(String text)
   {
      // Reset first, so bytes from an earlier parse never carry over.
      java.util.Arrays.fill(flash, (byte) 0xFF);
      java.util.Arrays.fill(flashSet, false);
      java.util.Arrays.fill(dataFlash, (byte) 0xFF);
      java.util.Arrays.fill(dataFlashSet, false);
      version = -1.0;
      versionText = "";
      boolean any = false;
      for (String raw : text.split("\n"))
      {
         String line = raw.trim();
         if (line.isEmpty())
            continue;
         // The shortest record is S, the type, the count, a two-byte address and the checksum,
         // which is 10 characters; every record has an even length.
         if (line.length() < 10 || line.charAt(0) != 'S' || (line.length() & 1) != 0)
            return -1;
         int type = line.charAt(1) - '0';
         byte[] bytes = new byte[(line.length() - 2) / 2];
         int sum = 0;
         try
         {
            for (int i = 0; i < bytes.length; i++)
            {
               bytes[i] = (byte) Integer.parseInt(line.substring(2 + 2 * i, 4 + 2 * i), 16);
               sum += bytes[i] & 0xFF;
            }
         }
         catch (NumberFormatException e)
         {
            return -1;
         }
         // The count byte must equal the number of bytes after it, and the checksum makes the low
         // byte of the sum of all bytes 0xFF; S9030000FC passes, since 03+00+00+FC = FF.
         if ((bytes[0] & 0xFF) != bytes.length - 1 || (sum & 0xFF) != 0xFF)
            return -1;
         // The address width depends on the type; S7, S8 and S9 only have their address read, and
         // a type character that is not a digit skips the record.
         int addressLength = type == 0 || type == 1 || type == 9 ? 2 : type == 2 || type == 8 ? 3 : type == 3 || type == 7 ? 4 : -1;
         if (addressLength < 0)
            continue; // S5/S6 counts carry nothing to keep
         long address = 0;
         for (int i = 0; i < addressLength; i++)
            address = (address << 8) | (bytes[1 + i] & 0xFF);
         int start = 1 + addressLength, end = bytes.length - 1;
         if (type == 0)
         {
            versionText = new String(bytes, start, end - start, java.nio.charset.StandardCharsets.US_ASCII).trim();
            // Takes the last number in the header that has no digit after it: "FW V1.23" gives
            // 1.23, and "V2 rev" gives 2.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(\\.\\d+)?)\\D*$").matcher(versionText);
            if (m.find())
               version = Double.parseDouble(m.group(1));
         }
         else if (type >= 1 && type <= 3)
         {
            for (int i = start; i < end; i++, address++)
            {
               if (address >= 0xFFE00000L && address <= 0xFFFFFFFFL)
               {
                  // Keeps the low 20 bits, so 0xFFE12345 becomes 0x12345.
                  int offset = (int) (address & 0xFFFFF);
                  flash[offset] = bytes[i];
                  flashSet[offset] = true;
               }
               else if (address >= DATA_FLASH && address < DATA_FLASH + DATA_FLASH_SIZE)
               {
                  dataFlash[(int) (address - DATA_FLASH)] = bytes[i];
                  dataFlashSet[(int) (address - DATA_FLASH)] = true;
               }
               else
                  return -1;
            }
            any = true;
         }
      }
      // A file with only header or count records returns -1.
      return any ? 0 : -1;
   }

   /** Whether a record sets any byte of the 128-byte program-flash block at offset. */
   public boolean hasData(int offset)
   {
      // Stops at the end of the image, so a block that starts near FLASH_SIZE checks only the
      // bytes that are left.
      for (int i = offset; i < offset + 128 && i < FLASH_SIZE; i++)
         if (flashSet[i])
            return true;
      return false;
   }

   public byte getByte(int offset)
   {
      return flash[offset];
   }

   /** Whether a record sets any byte of data-flash block 0x8000-0x803F (128 bytes each). */
   public boolean hasBlockData(boolean isLastBlock, int blockAddress)
   {
      for (int i = 0; i < 128; i++)
         if (dataFlashSet[(blockAddress - 0x8000) * 128 + i])
            return true;
      return false;
   }

   /** Byte index (0-127) of a data-flash block, 0-255, erased bytes reading 0xFF. */
   public int getBlockByte(boolean isLastBlock, int blockAddress, int index)
   {
      // The & 0xFF turns signed bytes into 0 to 255, so an erased byte reads 255 rather than −1.
      return dataFlash[(blockAddress - 0x8000) * 128 + index] & 0xFF;
   }
}
