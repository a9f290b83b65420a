-- VP XAM Engine REST: what the jobs need. One user, an organisation and a project context with a
-- question of each kind, the REST path definitions, the api meta of the project definitions, two
-- fondsen and fase 1000.

insert into gen_ug (ug_id, ug_name, is_active, type) values (1, 'vpuser', 1, 0);
insert into xam_subject (type, ext_id) values ('USER', 1);

insert into xam_questiontype (questiontype_id, questiontype_base) values
	(1, 'txt'), (2, 'num'), (3, 'date'), (4, 'sel'), (5, 'ltxt'), (6, 'set');
insert into xam_displaytype (displaytype_id, questiontype_id) values
	(1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6);

insert into xam_context (context_id, context_code) values (1, 'ORGANISATION'), (2, 'PROJECT');

insert into xam_question (question_id) values (101), (102), (103), (104), (105), (106), (107),
	(201), (202), (203), (204), (205);
insert into xam_tag (tag_id, tag) values
	(101, 'org_name'), (102, 'org_employees'), (103, 'org_founded'), (104, 'org_legal_form'),
	(105, 'org_description'), (106, 'org_contacts'), (107, 'contact_name'),
	(201, 'p_title'), (202, 'p_budget'), (203, 'p_startdate'), (204, 'p_kind'), (205, 'p_summary');
-- question 107 is the member of set question 106
insert into xam_context_question (context_id, question_id, displaytype_id, tag_id, set_id) values
	(1, 101, 1, 101, null), (1, 102, 2, 102, null), (1, 103, 3, 103, null), (1, 104, 4, 104, null),
	(1, 105, 5, 105, null), (1, 106, 6, 106, null), (1, 107, 1, 107, 106),
	(2, 201, 1, 201, null), (2, 202, 2, 202, null), (2, 203, 3, 203, null), (2, 204, 4, 204, null),
	(2, 205, 5, 205, null);

insert into xam_query (query_id, query_text, query_type) values
	(1, $q$select * from (values (1, 'BV'), (2, 'NV'), (3, 'Stichting')) v(res_id, res_value)$q$, 1),
	(2, $q$select * from (values (1, 'Innovatie'), (2, 'Groei')) v(res_id, res_value)$q$, 1);
insert into xam_questionquery (question_id, query_id) values (104, 1), (204, 2);

-- /vp/vp_organisation/{id}/vp_project/{id}, and /vp/dynamicsdata for the standard operation
insert into xam_api_def (api_def_id, parent_id, name, xam_address_type, override_operation,
	read_context_id, list_context_id, add_context_id, edit_context_id, base_context_id) values
	(1, null, 'vp', 'vp', null, 0, 0, 0, 0, 0),
	(2, 1, 'vp_organisation', 'vp_organisation', null, 0, 1, 1, 0, 0),
	(3, 2, '{id}', 'vp_organisation', null, 1, 0, 0, 1, 1),
	(4, 3, 'vp_project', 'vp_project', null, 0, 2, 2, 0, 0),
	(5, 4, '{id}', 'vp_project', null, 2, 0, 0, 2, 2),
	(6, 1, 'dynamicsdata', null, 'Project.DynamicsData', 0, 0, 0, 0, 0);

insert into vp_fonds (fonds_id) values (1), (2);

-- a project of fonds 2 is not asked its budget
insert into xam_api_meta (api_meta_id, api_def_id, fonds_id) values (1, 4, 1), (2, 4, 2), (3, 5, 1), (4, 5, 2);
insert into xam_api_meta_fields (api_meta_id, question_id)
	select m.api_meta_id, q.question_id
	from xam_api_meta m, xam_context_question q
	where q.context_id = 2 and not (m.fonds_id = 2 and q.question_id = 202);

insert into vp_fase (fase_id, fase_name, fase_desc) values (1000, 'Aanvraag', 'Aanvraag ontvangen');
