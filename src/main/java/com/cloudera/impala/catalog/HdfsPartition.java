/*
 * Gives the catalog a view of a published file. The nested FileDescriptor passes name, row count
 * and ranges through to its FileMetaData, keeps the partition spec fixed at construction, and has
 * the table and index lists set afterwards.
 */
package com.cloudera.impala.catalog;

import com.cloudera.impala.idriller.meta.FileMetaData;
import com.cloudera.impala.thrift.TTableName;

import java.util.List;
import java.util.Map;

public class HdfsPartition {

	/**
	 * A published file as ZooKeeper holds it: its metadata, its partition spec ("a/b", or "" for
	 * none) and the indexes built for it with their sizes.
	 */
	public static class FileDescriptor {
		private final FileMetaData meta;
		private final String partitionSpec;
		/**
		 * Only toString reads it, and it stays null until setTable is called.
		 */
		private TTableName table;
		/**
		 * Parallel to indexSizes: entry i of indexSizes is the size of index i. ZKHandle sets both
		 * lists to null when a file has no index.
		 */
		private List<String> indexes;
		private List<Integer> indexSizes;

		public FileDescriptor(FileMetaData meta, String partitionSpec) {
			this.meta = meta;
			this.partitionSpec = partitionSpec;
		}

		public String getFileName() {
			return meta.getName();
		}

		public int getRows() {
			return meta.getRows();
		}

		public Map<String, List<String>> getRanges() {
			return meta.getRanges();
		}

		public String getPartitionSpec() {
			return partitionSpec;
		}

		public void setTable(TTableName table) {
			this.table = table;
		}

		public List<String> getIndexes() {
			return indexes;
		}

		public void setIndexes(List<String> indexes) {
			this.indexes = indexes;
		}

		public List<Integer> getIndexSizes() {
			return indexSizes;
		}

		public void setIndexSizes(List<Integer> indexSizes) {
			this.indexSizes = indexSizes;
		}

		@Override
		public String toString() {
			// Prints indexes and indexSizes back to back, e.g. [idx1][42].
			return "FileDescriptor[" + table + " " + partitionSpec + " " + meta + " indexes=" + indexes + indexSizes + "]";
		}
	}
}
