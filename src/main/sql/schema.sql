-- VP XAM Engine REST: the tables, view and functions that the service reads, writes and calls.
-- Only the columns the code uses; each function in its plainest working form.

create table gen_ug (
	ug_id numeric primary key,
	ug_name varchar(100) not null,
	is_active numeric not null default 1,
	type numeric not null default 0
);

create table xam_subject (
	subject_id serial primary key,
	type varchar(50) not null,
	ext_id numeric not null
);

create table xam_context (
	context_id numeric primary key,
	context_code varchar(100)
);

create table xam_questiontype (
	questiontype_id numeric primary key,
	questiontype_base varchar(10)
);

create table xam_displaytype (
	displaytype_id numeric primary key,
	questiontype_id numeric not null references xam_questiontype,
	displaytype_format varchar(200)
);

create table xam_question (
	question_id numeric primary key
);

create table xam_tag (
	tag_id numeric primary key,
	tag varchar(100) not null
);

-- set_id is the question id of the set question that a member question belongs to
create table xam_context_question (
	context_id numeric not null references xam_context,
	question_id numeric not null references xam_question,
	displaytype_id numeric not null references xam_displaytype,
	tag_id numeric references xam_tag,
	default_value varchar(4000),
	set_id numeric references xam_question
);

-- query_type 1: query_text is SQL that gives the columns res_id and res_value
create table xam_query (
	query_id numeric primary key,
	query_text text not null,
	query_type numeric not null default 1
);

create table xam_questionquery (
	question_id numeric not null references xam_question,
	query_id numeric not null references xam_query
);

create table xam_intake (
	intake_id serial primary key,
	context_id numeric not null,
	subject_id numeric not null,
	ext_id numeric
);

create table xam_intake_answer (
	intake_answer_id serial primary key,
	intake_id numeric not null,
	question_id numeric not null,
	answer_text varchar(4000),
	answer_number numeric,
	answer_date date,
	intake_answer_file numeric,
	set_id numeric,
	set_sequence numeric
);

create table xam_tmp_answer (
	intake_id numeric not null,
	answer varchar(4000),
	answer_else varchar(4000),
	set_sequence numeric,
	question_id numeric not null
);

-- the newest answer per subject, question, set and set sequence
create view xam_intake_answer_actual as
	select distinct on (i.subject_id, a.question_id, a.set_id, a.set_sequence) a.*, i.subject_id
	from xam_intake_answer a
	join xam_intake i on i.intake_id = a.intake_id
	order by i.subject_id, a.question_id, a.set_id, a.set_sequence, a.intake_answer_id desc;

create table xam_api_def (
	api_def_id numeric primary key,
	parent_id numeric references xam_api_def,
	name varchar(100) not null,
	xam_address_type varchar(100),
	override_operation varchar(200),
	read_context_id numeric not null default 0,
	list_context_id numeric not null default 0,
	add_context_id numeric not null default 0,
	edit_context_id numeric not null default 0,
	base_context_id numeric not null default 0
);

create table vp_fonds (
	fonds_id numeric primary key,
	deleted numeric not null default 0
);

create table xam_api_meta (
	api_meta_id numeric primary key,
	api_def_id numeric not null references xam_api_def,
	fonds_id numeric references vp_fonds
);

create table xam_api_meta_fields (
	api_meta_id numeric not null references xam_api_meta,
	question_id numeric not null references xam_question,
	default_value varchar(4000)
);

create table vp_fase (
	fase_id numeric primary key,
	fase_name varchar(100),
	fase_desc varchar(200)
);

create table vp_organisation (
	org_id serial primary key,
	deleted numeric not null default 0
);

create table vp_project (
	proj_id serial primary key,
	org_id integer references vp_organisation,
	proj_name varchar(200),
	proj_code varchar(50),
	proj_status numeric references vp_fase,
	fonds_id numeric references vp_fonds,
	bx_deeplinkbron varchar(1000),
	deleted numeric not null default 0
);

create table vp_project_history (
	proj_id integer not null references vp_project,
	proj_status numeric not null,
	true_date date
);

create function nvl(anyelement, anyelement) returns anyelement
	language sql immutable as 'select coalesce($1, $2)';

-- the id of the autonumber question type; data.sql has no such type
create function qtautonumber() returns numeric
	language sql immutable as 'select -1::numeric';

create schema kp_util;

-- element p_index (from 1) of a list separated by p_separator, null when it is missing or empty
create function kp_util.list_element(p_list text, p_index integer, p_separator text) returns text
	language sql immutable as 'select nullif(split_part(p_list, p_separator, p_index), '''')';

create function kp_util.is_empty(p_text text) returns integer
	language sql immutable as 'select case when p_text is null or p_text = '''' then 1 else 0 end';

create schema xam_intakes;

create function xam_intakes.getdefaultvalue(p_default text, p_context_id numeric, p_subject_id numeric,
	p_user_id numeric) returns text
	language sql stable as 'select p_default';

create function xam_intakes.getautonumber(p_format text) returns text
	language sql stable as 'select p_format';

-- a new intake of the subject in the context, unless an existing intake id is given
create function xam_intakes.intakeaddedit(p_existing_intake_id numeric, p_context_id numeric,
	p_subject_id numeric, p_curr_subject_id numeric, p_form_id numeric, p_mode numeric,
	out p_intake_id numeric, out p_result numeric)
	language plpgsql as $$
begin
	p_intake_id := p_existing_intake_id;
	if p_intake_id is null then
		insert into xam_intake (context_id, subject_id) values (p_context_id, p_subject_id)
			returning intake_id into p_intake_id;
	end if;
	p_result := 0;
end $$;

-- turns the staged answers of the intake into typed answers by the question's base, then clears them:
-- sel keeps its id as number and its text as text, num a number, date a date (dd-mm-yyyy), others text
create function xam_intakes.process_intake(p_intake_id numeric, p_user_id numeric, p_mode numeric,
	out p_result numeric)
	language plpgsql as $$
begin
	insert into xam_intake_answer (intake_id, question_id, set_id, set_sequence, answer_text, answer_number, answer_date)
	select t.intake_id, t.question_id, cq.set_id, t.set_sequence,
		case qt.questiontype_base when 'sel' then t.answer_else when 'num' then null when 'date' then null else t.answer end,
		case when qt.questiontype_base in ('num', 'sel') then nullif(t.answer, '')::numeric end,
		case when qt.questiontype_base = 'date' then to_date(nullif(t.answer, ''), 'DD-MM-YYYY') end
	from xam_tmp_answer t
	join xam_intake i on i.intake_id = t.intake_id
	join xam_context_question cq on cq.context_id = i.context_id and cq.question_id = t.question_id
	join xam_displaytype dt on dt.displaytype_id = cq.displaytype_id
	join xam_questiontype qt on qt.questiontype_id = dt.questiontype_id
	where t.intake_id = p_intake_id;
	delete from xam_tmp_answer where intake_id = p_intake_id;
	p_result := 0;
end $$;

create sequence xam_file_pointer_seq;

-- hands out a new file number and stores it on the answer
create function xam_intakes.create_file_pointer(p_intake_answer_id numeric, out p_file_pointer numeric)
	language plpgsql as $$
begin
	p_file_pointer := nextval('xam_file_pointer_seq');
	update xam_intake_answer set intake_answer_file = p_file_pointer where intake_answer_id = p_intake_answer_id;
end $$;

create schema xam_forms;

-- links the intake to the external object it was filled in for
create function xam_forms.ext_set_intake(p_context_id numeric, p_ext_id numeric, p_intake_id numeric,
	out p_result numeric)
	language plpgsql as $$
begin
	update xam_intake set context_id = p_context_id, ext_id = p_ext_id where intake_id = p_intake_id;
	p_result := 0;
end $$;

create schema xam_rules;

-- no rules are defined in this schema, so evaluating an intake changes nothing
create function xam_rules.evaluate(p_intake_id numeric, p_subject_id numeric, p_rule_id numeric,
	p_user_id numeric, out p_result numeric)
	language plpgsql as $$
begin
	p_result := 0;
end $$;

create schema xam_queries;

-- runs the named-set query of the question
create function xam_queries.getvalues(p_question_id numeric, p_subject_id numeric, p_user_id numeric,
	p_language text) returns table (res_id numeric, res_value text)
	language plpgsql stable as $$
declare
	lQuery text;
begin
	select q.query_text into lQuery
	from xam_query q join xam_questionquery qq on qq.query_id = q.query_id
	where qq.question_id = p_question_id;
	return query execute 'select v.res_id::numeric, v.res_value::text from (' || lQuery || ') v';
end $$;

create schema vp_organisations;

create function vp_organisations.add(out p_id numeric, out p_result numeric)
	language plpgsql as $$
begin
	insert into vp_organisation default values returning org_id into p_id;
	insert into xam_subject (type, ext_id) values ('vp_organisation', p_id);
	p_result := 0;
end $$;

create schema vp_projects;

-- a new project starts in fase 1000, with a history row of that status
create function vp_projects.add(out p_id numeric, out p_result numeric)
	language plpgsql as $$
begin
	insert into vp_project (proj_status) values (1000) returning proj_id into p_id;
	insert into xam_subject (type, ext_id) values ('vp_project', p_id);
	insert into vp_project_history (proj_id, proj_status) values (p_id, 1000);
	p_result := 0;
end $$;
