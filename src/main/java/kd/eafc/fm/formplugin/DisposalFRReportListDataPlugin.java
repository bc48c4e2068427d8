/*
 * Builds the report rows that pair archive appraisal bills with their destruction (disposal)
 * bills. query reads appraisal bills with status '3' and destruction bills separately and narrows
 * each with the head filters that map onto its own columns. It then left-joins the two on
 * appraisal batch number and applies filter-panel items and fast-filter text as one where clause
 * on the joined set. Finally it sorts the rows. The column arrays drive both which fields are read
 * and how report field names are mapped back to entity paths when filters are rewritten.
 */
package kd.eafc.fm.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.parser.IParser;
import kd.bos.entity.report.parser.QFilterParserFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class DisposalFRReportListDataPlugin extends AbstractReportListDataPlugin {
	/**
	 * Map key for a column's output name, the part after "as" (or the plain name when there is no
	 * alias).
	 */
	private static final String COL_KEY="COL_KEY";
	/**
	 * Map key for a column's source path on the entity, the part before "as" (or the plain name
	 * when there is no alias).
	 */
	private static final String COL_ALIAS="COL_ALIAS";
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
		//档案数据集
		DataSet appraiseDataSet = getAppraiseDataSet();
		//销毁数据集
		DataSet destructionDataSet = getDestructionDataSet();
		//档案销毁数据集
		DataSet resultDataSet = getAppraiseDestructionDataSet(appraiseDataSet,destructionDataSet);
		//其他过滤条件（数据集）
		resultDataSet = getOtherQfs(resultDataSet);
		//排序
		String sortInfo = getQueryParam().getSortInfo();
		// Each comma-separated part of the sort info is passed to orderBy as given. With no sort
		// info, rows are grouped by disposal result and then by appraisal batch.
		if(StringUtil.isNotBlank(sortInfo))
		{
			String[] sort = sortInfo.split(",");
			resultDataSet = resultDataSet.orderBy(sort);
		}
		else
		{
			resultDataSet = resultDataSet.orderBy(new String[] {"eafc_disposal_result","eafc_appraise_batch"});
		}
		return resultDataSet;
	}

	/**
	 * 档案数据集
	 * @return
	 */
	private DataSet getAppraiseDataSet() {
		//档案
		DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_appraise_info", StringUtils.join(getAppraiseColumn(),","), getAppraiseFilter().toArray(new QFilter[] {}));
		// Applied to the dataset after the query, so it uses the aliased name eafc_appraise_status
		// rather than the entity field.
		dataSet = dataSet.where("eafc_appraise_status = '3'");
		return dataSet;
	}
	
	/**
	 * 销毁数据集
	 * @return
	 */
	private DataSet getDestructionDataSet() {
		//销毁
		return ORM.create().queryDataSet(this.getClass().getName(), "eafc_destruction_info", StringUtils.join(getDestructionColumn(),","), getDestructionFilter().toArray(new QFilter[] {}));
	}
	
	/**
	 * 档案销毁数据集
	 * @return
	 */
	private DataSet getAppraiseDestructionDataSet(DataSet appraiseDataSet,DataSet destructionDataSet) {
		// A left join keeps every appraisal row even when no destruction bill matches, leaving its
		// destruction columns empty. Filters on destruction fields therefore only narrow which
		// destruction rows attach, not which appraisal rows appear. The match is the appraisal
		// bill number against the destruction bill's recorded appraisal batch number.
		return appraiseDataSet.join(destructionDataSet,JoinType.LEFT).on("eafc_appraise_batch","eafc_appraise_batchnum").select(getShowColumn()).finish();
	}
	/**
	 * 档案列
	 * @return
	 */
	private String[] getAppraiseColumn()
	{
		// Entry fields are read through the eafc_entryentity path, so each result row pairs an
		// entry line with its bill head fields. Each alias becomes the column name that filters,
		// the join and the report use.
		return new String[]{
							"id as eafc_appraise_fid",
							"billno as eafc_appraise_batch",
							"eafc_arcorg",//全宗
							"eafc_type",//档案门类
							"eafc_status as eafc_appraise_status",
							"eafc_entryentity.eafc_result as eafc_result",//鉴定处置意见
							"eafc_entryentity.eafc_archive_num as eafc_archive_num",//档案编号
							"eafc_entryentity.eafc_file_sign as eafc_file_sign",//文件标志
							"eafc_entryentity.eafc_storage_period as eafc_storage_period",//保存期限
							"eafc_entryentity.eafc_archivetime as eafc_archivetime",//归档时间
							"eafc_entryentity.eafc_fexpire_time as eafc_fexpire_time",//保存到期时间
							"eafc_entryentity.eafc_combofield as eafc_combofield",//档案主题
							"eafc_entryentity.eafc_period as eafc_period",//归属期间
							"eafc_entryentity.eafc_item_org as eafc_item_org",//组织
							"eafc_entryentity.eafc_book_type as eafc_book_type",//(账簿类型)eafc_bookstype帐簿
							"eafc_entryentity.eafc_encrypt_type as eafc_encrypt_type",//(档案密级)eafc_encryptlevel密级
							"eafc_entryentity.eafc_entity_status as eafc_entity_status",//档案状态
							"eafc_entryentity.eafc_item_dimension as eafc_item_dimension",//(财务维度)eafc_dimension-财务维度
							"eafc_entryentity.eafc_file_count as eafc_file_count",//文件页数
							"eafc_entryentity.eafc_file_page as eafc_file_page",//纸质页数
							"eafc_entryentity.eafc_relation_fid as eafc_relation_fid",//关联档案
							"creator.name as creator",//创建人
							"createtime"//创建时间
							};
	}
	
	/**
	 * 销毁列
	 * @return
	 */
	private String[] getDestructionColumn()
	{
		// eafc_appraise_batchnum keeps its own name because it is the join key. The two
		// eafc_status fields reach the join under different names, eafc_appraise_status and
		// eafc_disposal_result.
		return new String[]{
							"id as eafc_disposal_fid",
							"eafc_batchnum as eafc_disposal_batch",
							"eafc_destruction_time as eafc_disposal_time",
							"eafc_operator.name as eafc_operator",
							"eafc_operator_org",
							"eafc_appraise_batchnum",//鉴定批次
							"eafc_status as eafc_disposal_result"//状态
							};
	}
	
	/**
	 * 展示列
	 * @return
	 */
	private String[] getShowColumn()
	{
		// Every name here must exist on one side of the join. eafc_appraise_status and
		// eafc_appraise_batchnum are not carried into the result. The last expression reports '3'
		// when an appraisal row has no matching destruction bill.
		return new String[]{"eafc_appraise_fid",
							"eafc_appraise_batch",
							"eafc_arcorg",//全宗
							"eafc_type",//档案门类
							"eafc_result",//鉴定处置意见
							"eafc_archive_num",//档案编号
							"eafc_file_sign",//文件标志
							"eafc_storage_period",//保存期限
							"eafc_archivetime",//归档时间
							"eafc_fexpire_time",//保存到期时间
							"eafc_combofield",//档案主题
							"eafc_period",//归属期间
							"eafc_item_org",//组织
							"eafc_book_type",//(账簿类型)eafc_bookstype帐簿
							"eafc_encrypt_type",//(档案密级)eafc_encryptlevel密级
							"eafc_entity_status",//档案状态
							"eafc_item_dimension",//(财务维度)eafc_dimension-财务维度
							"eafc_file_count",//文件页数
							"eafc_file_page",//纸质页数
							"eafc_relation_fid",//关联档案
							"creator",//创建人
							"createtime",//创建时间
							"eafc_disposal_fid",
							"eafc_disposal_batch",
							"eafc_disposal_time",
							"eafc_operator",
							"eafc_operator_org",
							"case when eafc_disposal_result is not null then eafc_disposal_result else '3' end as eafc_disposal_result"//状态
							};
	}

	
	/**
	 * 档案列表
	 * @return
	 */
	private List[] getAppraiseColumnLists()
	{
		List<Map<String, String>> appraiseColumnList = new ArrayList<>();
		List<Map<String, String>> appraiseEntryColumnList = new ArrayList<>();
		Arrays.stream(getAppraiseColumn())
				.forEach(str -> {
					// Splits on the substring "as" wherever it occurs, so a column name must
					// contain those two letters only as the alias keyword. For example,
					// "eafc_entryentity.eafc_result as eafc_result" gives the source path
					// "eafc_entryentity.eafc_result" and the key "eafc_result" after trimming.
					// "eafc_arcorg" has no alias, so both map values are "eafc_arcorg".
					String[] split = str.split("as");
					Map<String, String> map = new HashMap<String, String>();
					if (split.length > 1) {
						String alias = StringUtil.trim(split[0]);
						String key = StringUtil.trim(split[1]);
						
						map.put(COL_KEY, key);
						map.put(COL_ALIAS, alias);
						// Entry-line fields are recognised by their source path prefix, because
						// getAppraiseFilter converts page-count values only for entry columns.
						if(alias.startsWith("eafc_entryentity."))
							appraiseEntryColumnList.add(map);
						else
							appraiseColumnList.add(map);
					} else {
						map.put(COL_KEY, StringUtil.trim(split[0]));
						map.put(COL_ALIAS, StringUtil.trim(split[0]));
						appraiseColumnList.add(map);
					}
				});
		// Index 0 holds head columns and index 1 holds entry columns.
		return new List[] {appraiseColumnList,appraiseEntryColumnList};
	}
	
	/**
	 * 销毁列表
	 * @return
	 */
	private List<Map<String, String>> getDestructionColumnList()
	{
		// Same parsing as getAppraiseColumnLists, but into a single list. For example,
		// "eafc_batchnum as eafc_disposal_batch" maps the key eafc_disposal_batch to
		// eafc_batchnum.
		return Arrays.stream(getDestructionColumn()).map(str -> {
					String[] split = str.split("as");
					Map<String, String> map = new HashMap<String, String>();
					if (split.length > 1) {
						String alias = split[0];
						String key = split[1];
						map.put(COL_KEY, StringUtil.trim(key));
						map.put(COL_ALIAS, StringUtil.trim(alias));
					} else {
						map.put(COL_KEY, StringUtil.trim(split[0]));
						map.put(COL_ALIAS, StringUtil.trim(split[0]));
					}
					return map;
				}).collect(Collectors.toList());
	}
	
	/**
	 * 档案过滤条件
	 * @return
	 */
	private List<QFilter> getAppraiseFilter()
	{
		List<QFilter> otherQfs = Lists.newArrayList();
		List[] appraiseColumnLists = getAppraiseColumnLists();
		List<Map<String, String>> appraiseColumnList = appraiseColumnLists[0];
		List<Map<String, String>> appraiseEntryColumnList = appraiseColumnLists[1];
		
		// Head filters name report columns. Each one whose field matches an appraisal column is
		// rewritten in place to the entity path and kept; the rest are left out of this query.
		List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
		for(QFilter qf:headFilters)
		{
			//字段
			String headKey = qf.getProperty();
			String property = qf.getProperty();
			
			Map<String, String> appraise = appraiseColumnList.stream().filter(item->{
				return headKey.equals(item.get(COL_KEY));
			}).findFirst().orElse(null);
			Map<String, String> appraiseEntry = appraiseEntryColumnList.stream().filter(item->{
				return headKey.equals(item.get(COL_KEY));
			}).findFirst().orElse(null);
			if(appraise != null)//表头
			{
				// Nested parts of a compound condition get the same path, so the whole condition
				// targets one field.
				qf.__setProperty(appraise.get(COL_ALIAS));

				List<QFilter.QFilterNest> nests = qf.getNests(false);
				for(QFilter.QFilterNest qfn : nests)
				{
					qfn.getFilter().__setProperty(appraise.get(COL_ALIAS));
				}	
				//全宗按名称过滤
				property = qf.getProperty();
				// After renaming, eafc_arcorg is the reference field itself, so the condition is
				// moved to eafc_arcorg.name and the value is compared with the fonds name.
				if("eafc_arcorg".equals(property)){
					qf.__setProperty(property + ".name");
					for(QFilter.QFilterNest qfn : nests)
					{
						qfn.getFilter().__setProperty(property + ".name");
					}
				}
				otherQfs.add(qf);
			}
			else if(appraiseEntry != null)//分录
			{
				// property still holds the report field name here, which the page-count check
				// below needs after the path has been replaced.
				property = qf.getProperty();
				String qcp = qf.getCP();
				
				qf.__setProperty(appraiseEntry.get(COL_ALIAS));
				
				List<QFilter.QFilterNest> nests = qf.getNests(false);
				for(QFilter.QFilterNest qfn : nests)
				{
					qfn.getFilter().__setProperty(appraiseEntry.get(COL_ALIAS));
				}

				//页数字段的比较值转为整数，判空条件除外
				if("eafc_file_count".equals(property) || "eafc_file_page".equals(property)) {
					// Null checks carry no comparison value and are left as they are. Otherwise a
					// string value is parsed: "12" becomes 12, and a non-integer such as "abc"
					// becomes 0.
					if(!"is not null".equals(qcp) && !"is null".equals(qcp)) {
						Object value = qf.getValue();
						if(value instanceof String){
							String val = (String)value;
							int intVal = StringUtil.isInteger(val) ? Integer.parseInt(val) : 0;
							qf.__setValue(intVal);
						}
					}
				}

				otherQfs.add(qf);
			}
		}
		return otherQfs;
	}
	
	/**
	 * 销毁过滤条件
	 * @return
	 */
	private List<QFilter> getDestructionFilter()
	{
		List<QFilter> otherQfs = Lists.newArrayList();
		List<Map<String, String>> destructionColumnList = getDestructionColumnList();
		
		// Head filters are matched against destruction output names. For example, a filter on
		// eafc_disposal_time is moved to eafc_destruction_time; filters on other fields are not
		// applied to this query.
		List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
		for(QFilter qf:headFilters)
		{
			//字段
			String headKey = qf.getProperty();
			
			Map<String, String> destruction = destructionColumnList.stream().filter(item->{
				return headKey.equals(item.get(COL_KEY));
			}).findFirst().orElse(null);
			
			if(destruction != null)
			{
				qf.__setProperty(destruction.get(COL_ALIAS));

				List<QFilter.QFilterNest> nests = qf.getNests(false);
				for(QFilter.QFilterNest qfn : nests)
				{
					qfn.getFilter().__setProperty(destruction.get(COL_ALIAS));
				}	
				String qcp = qf.getCP();
				
				otherQfs.add(qf);
			}
		}
		
		return otherQfs;
	}
	
	private DataSet getOtherQfs(DataSet resultDataSet)
	{
		List<QFilter> otherQfs = Lists.newArrayList();
		
		//其他数据包过滤条件
		List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
		
		// Filter-panel items are turned into QFilters by the platform parser chosen for each
		// item's compare type.
		for(FilterItemInfo item : filterItems)
		{
			//使用内置 Parser 执行转换
			IParser parser = QFilterParserFactory.createQFilterProcessor(item.getCompareType());
			QFilter qfilter = parser.buildQFilterByFilterItem(item);
			otherQfs.add(qfilter);
		}
		
    	//快速过滤（数据集）
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        // Each fast-filter entry becomes one OR chain covering every field and every value. For
        // example, fields a,b with values 1,2 give a like %1% or a like %2% or b like %1% or b
        // like %2%. Separate entries are ANDed below.
        if(fast != null)
        {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter)
            {
            	QFilter qf = null;
                List<Object> listFieldName = fNameValue.get("FieldName");//档案号,档案名称...
                List<Object> listValue = fNameValue.get("Value");//档号值,档案名称值...1,2,3
                
                for (Object fName : listFieldName)
                {
                    String fKey = fName.toString();
                    for(Object value : listValue)
                    {
                    	QFilter qf1 = new QFilter(fKey,"like","%"+value+"%");
	                    if(qf!=null)
	                    {
	                    	qf.or(qf1);
	                    }
	                    else
	                    {
	                    	qf = qf1;
	                    }
                    }
				}
				otherQfs.add(qf);
			}
        }
		
		//清除扩展字段
		clearExtFilterKey(otherQfs);
		// Prefixes are stripped first because the where clause runs on the joined dataset's column
		// names. Deleting the last four characters removes the final AND but leaves a trailing
		// space.
		if(otherQfs.size()>0)//组织where条件
		{
			StringBuilder sb = new StringBuilder();
			for(QFilter qFilter:otherQfs)
			{
				sb.append(qFilter.toString());
				sb.append(" AND ");
			}
			//删除末尾的AND ，4=AND的字符数
			sb = sb.delete(sb.length()-4, sb.length());

			return resultDataSet.where(sb.toString());
		}
		// With no extra filters, the joined dataset is returned unchanged.
		return resultDataSet;
	}
	
	/**
	 * 单据头过滤条件
	 * @return
	 */
	private List<QFilter> getBillQf()
	{
		List<QFilter> billQfs = Lists.newArrayList();
		List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
		for (QFilter qf : qFilters)
        {
			//字段
			String fKey = qf.getProperty();
			//非交叉表列(_c)
			if(isBill(fKey))
				billQfs.add(qf);
        }
		
    	//快速过滤
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if(fast != null)
        {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter)
            {
            	StringBuilder sbQv = new StringBuilder();
                List<Object> listFieldName = fNameValue.get("FieldName");
                
                for (Object fName : listFieldName)
                {
                    String fKey = fName.toString();
                    if(isBill(fKey))
                    {
	                    sbQv.append(fName);
	                    sbQv.append(",");
                    }
				}
                if(sbQv.length()>0)
                {
	                sbQv.deleteCharAt(sbQv.length()-1);
	                sbQv.append("#");

	                List<Object> listValue = fNameValue.get("Value");
	                for(Object value : listValue)
	                {
	                	sbQv.append(value);
	                	sbQv.append("\b");
	                }
	                sbQv.delete(sbQv.length()-1, sbQv.length());
					billQfs.add(new QFilter("1", "ftlike", sbQv.toString()));
                }
			}
        }
		
		//单据头
		List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
		for(QFilter qf:headFilters)
		{
			String fKey = qf.getProperty();//全宗_c
			if(fKey.endsWith("_c"))//交叉表列(_c)
			{
				fKey = fKey.substring(0, fKey.length()-2);
				qf.__setProperty(fKey);
				
				List<QFilter.QFilterNest> nests = qf.getNests(false);
				for(QFilter.QFilterNest qfn : nests)
				{
					qfn.getFilter().__setProperty(fKey);;
				}	

				billQfs.add(qf);
			}
			else if(fKey.endsWith("_ce"))//交叉表列(_ce)分录的列
			{
				fKey = String.format("eafc_entryentity.%s",fKey.substring(0, fKey.length()-3));
				
				qf.__setProperty(fKey);
				List<QFilter.QFilterNest> nests = qf.getNests(false);
				for(QFilter.QFilterNest qfn : nests)
				{
					qfn.getFilter().__setProperty(fKey);
				}	
				
				billQfs.add(qf);
			}
		}
		
		return billQfs;
	}
	
	private boolean isBill(String fKey)
	{
		return !(StringUtils.endsWith(fKey,"_c"));
	}
	
	
	/**
	 * 去扩展字段前缀
	 * @param qfs
	 */
	private void clearExtFilterKey(List<QFilter> qfs)
	{
		// Rewrites each filter and every nested part in place, so the same objects are then
		// rendered into the where clause.
		for(QFilter qf : qfs)
		{
			qf.__setProperty(clearExtFilterKey(qf.getProperty()));
			List<QFilter.QFilterNest> nests = qf.getNests(false);
			for(QFilter.QFilterNest qfn : nests)
			{
				qfn.getFilter().__setProperty(clearExtFilterKey(qfn.getFilter().getProperty()));
			}
		}
	}

	private String clearExtFilterKey(String key)
	{
		// Each anchored pattern removes at most one prefix or suffix, and they run in order.
		// "fast_eafc_type.id" becomes "eafc_type", and "fast_sch_x" becomes "x" because the sch_
		// rule runs after fast_ is gone.
		key = key.replaceAll("^fast_", "");
		key = key.replaceAll("^com_", "");
		key = key.replaceAll("^sch_", "");
		key = key.replaceAll("\\.id$", "");
		return key;
	}
	

}
