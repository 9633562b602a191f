/*
 * Identifies a stream within an execution by three ints and carries them in three forms: a message
 * with id 12 (type byte then three compressed ints), a URL query string, and a dash-separated name
 * suffix. The wire form and logTo cover only executionId, streamId and sequenceId, while extra is
 * filled by parse and written by format. parse and format are inverses for a base without '-' and
 * non-negative numbers.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogSink;
import java.io.IOException;

public class ExecutionStreamId extends Message
{
  public int executionId;
  public int streamId;
  public int sequenceId;
  /**
   * Travels only through parse, format and clone, never through write or read.
   */
  public int extra;

  public ExecutionStreamId()
  {
    super(12);
  }

  public ExecutionStreamId(int executionId, int streamId, int sequenceId)
  {
    super(12);
    this.executionId = executionId;
    this.streamId = streamId;
    this.sequenceId = sequenceId;
  }

  @Override
  public ExecutionStreamId clone()
  {
    // Copies all four ids, extra included, into a new instance.
    ExecutionStreamId m = new ExecutionStreamId();
    m.executionId = this.executionId;
    m.streamId = this.streamId;
    m.sequenceId = this.sequenceId;
    m.extra = this.extra;
    return m;
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    writer.writeUnsignedByte(this.typeId);
    writer.writeCompressedInt(this.executionId);
    writer.writeCompressedInt(this.streamId);
    writer.writeCompressedInt(this.sequenceId);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    // Starts at executionId, so the type byte that write emits must already be consumed.
    this.executionId = reader.readCompressedInt();
    this.streamId = reader.readCompressedInt();
    this.sequenceId = reader.readCompressedInt();
  }

  public int getSequenceId()
  {
    return this.sequenceId;
  }

  public int getExecutionId()
  {
    return this.executionId;
  }

  public void setSequenceId(int id)
  {
    this.sequenceId = id;
  }

  public void setExecutionId(int id)
  {
    this.executionId = id;
  }

  @Override
  public void logTo(LogSink sink)
  {
    super.logTo(sink);
    sink.logInt("executionId", this.executionId);
    sink.logInt("streamId", this.streamId);
    sink.logInt("sequenceId", this.sequenceId);
  }

  @Override
  public String toString()
  {
    return "executionId: " + executionId + " streamId: " + streamId + " sequenceId: " + sequenceId;
  }

  public int getStreamId()
  {
    return this.streamId;
  }

  public void setStreamId(int id)
  {
    this.streamId = id;
  }

  /**
   * Zeroes the three wire ids, and extra keeps its current value.
   */
  public void clear()
  {
    this.executionId = 0;
    this.streamId = 0;
    this.sequenceId = 0;
  }

  public void appendQuery(StringBuilder sb, int size)
  {
    final String execId = "exec_id";
    final String streamId = "stream_id";
    final String sequenceId = "seq_id";

    // size picks how many parameters follow. With ids 5, 7 and 2, size 1 appends ?exec_id=5, size
    // 2 adds &stream_id=7, and size 3 or more adds &seq_id=2. A size of 0 or less still appends
    // exec_id.
    sb.append("?");
    sb.append(execId);
    sb.append("=");
    sb.append(this.executionId);
    if (size > 1)
    {
      sb.append("&");
      sb.append(streamId);
      sb.append("=");
      sb.append(this.streamId);
      if (size > 2)
      {
        sb.append("&");
        sb.append(sequenceId);
        sb.append("=");
        sb.append(this.sequenceId);
      }
    }
  }

  public String parse(String name)
  {
    String base = null;
    try
    {
      int end = 0;
      int start = 0;
      // Expects base-exec-stream-seq-extra- with a trailing separator, as format produces, and
      // returns null as soon as a separator is missing.
      end = name.indexOf(SEPARATOR);
      if (end == -1)
      {
        return null;
      }
      // The base ends at the first '-', so a base that contains '-' shifts every later field.
      base = name.substring(start, end);
      start = end + 1;
      end = name.indexOf(SEPARATOR, start);
      if (end == -1)
      {
        return null;
      }
      // Fields are assigned as each one parses, so a failure further on returns null but leaves
      // the earlier fields already overwritten.
      this.executionId = Integer.parseInt(name.substring(start, end));
      start = end + 1;
      end = name.indexOf(SEPARATOR, start);
      if (end == -1)
      {
        return null;
      }
      this.streamId = Integer.parseInt(name.substring(start, end));
      start = end + 1;
      end = name.indexOf(SEPARATOR, start);
      if (end == -1)
      {
        return null;
      }
      this.sequenceId = Integer.parseInt(name.substring(start, end));
      start = end + 1;
      end = name.indexOf(SEPARATOR, start);
      if (end == -1)
      {
        return null;
      }
      this.extra = Integer.parseInt(name.substring(start, end));
      return base;
    }
    catch (Exception ignored)
    {
      // A NumberFormatException from a bad or empty number, and a null name, both end here as
      // null.
      return null;
    }
  }

  /**
   * With ids 5, 7 and 2 and extra 0, format("job") gives job-5-7-2-0-, which parse turns back into
   * "job" and the same four numbers.
   */
  public String format(String name)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append(SEPARATOR);
    sb.append(this.executionId);
    sb.append(SEPARATOR);
    sb.append(this.streamId);
    sb.append(SEPARATOR);
    sb.append(this.sequenceId);
    sb.append(SEPARATOR);
    sb.append(this.extra);
    sb.append(SEPARATOR);
    return sb.toString();
  }

  /**
   * Shared by parse and format.
   */
  static final char SEPARATOR = '-';

}
